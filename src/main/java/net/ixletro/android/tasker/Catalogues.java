/*
 * Runs the start-up loading in a fixed order: names come first, then sorting, then the device
 * availability checks, then any auto-import, and last the publishing steps. Each step works on the
 * shared static tables of ActionSpecs, EventSpecs and StateRegistry, so a later step sees what the
 * earlier ones filled in.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * The start of the catalogues of actions, events and states: their names in the current language,
 * their sorting, the check of what this device offers, and the files published to other apps. A
 * configuration recorded for auto-import becomes the data being edited, which is saved as any
 * edit is; only then do the capabilities go out (IntentPortal.initCapabilities).
 */
final class Catalogues {
    private Catalogues() {
    }

    /**
     * Synchronized on the class, so two callers can't run the loading steps interleaved.
     */
    static synchronized void load(Context c) {
        ActionSpecs.loadActionNames(c);
        ActionSpecs.initActionLists(c);
        EventSpecs.loadLocalizedNames(c);
        EventSpecs.sortEvents(c);
        StateRegistry.loadNames(c);
        StateRegistry.sortStates(c);
        ActionSpecs.scanAvailableActions(c, true);
        EventSpecs.refreshUnavailableEvents(c, true);
        StateRegistry.refreshUnavailable(c, true);
        SceneManager imported = IntentPortal.importAutoConfig(c);
        // Only a non-null import replaces the Passive instance. Without one, the data already held
        // is kept.
        if (imported != null)
            SceneManager.setStatic(InstanceType.Passive, imported);
        IntentPortal.initCapabilities(c);
        IntentPortal.sendDefinitionsReady(c);
        IntentPortal.enableAutoBackups(c);
    }
}
