/*
 * Decides, for each spec in a table, whether it belongs in the search results, and appends a
 * FeatureEntry to the caller's list. The query test comes from FeatureHost, availability from the
 * table of the given kind, and the help path from HasArgsEdit.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.util.List;

/**
 * Adds the actions, events or states that a feature search finds to its results.
 */
final class FeatureFinder {
    private FeatureFinder() {
    }

    /**
     * names is parallel to specs. An item is added when its name holds the search text, or when
     * the text names the kind; without showAll, items this device lacks are left out. Each entry
     * carries the item's help page.
     */
    static void addFeatures(Context c, FeatureHost host, FeatureType type, String[] names, String helpPrefix,
                            FeatureSpec[] specs, boolean showAll, List out) {
        // Computed once per call: when the query names the kind's word, every item qualifies
        // whatever its name.
        boolean all = host.isTypeMatched(c.getResources(), type);
        for (int i = 0; i < specs.length; i++) {
            boolean found = host.matches(names[i]);
            // An item that qualifies only through the kind word is added with found false.
            if ((found || all) && (showAll || isAvailable(type, specs[i].code))) {
                String page = specs[i].getName();
                FeatureEntry entry = new FeatureEntry(type, names[i], found,
                        page == null ? null : HasArgsEdit.helpPath(helpPrefix, page));
                entry.matched = all;
                out.add(entry);
            }
        }
    }

    /**
     * Events and actions go to their own tables; every other kind, FeatureState included, is
     * checked against the state registry.
     */
    private static boolean isAvailable(FeatureType type, int code) {
        switch (type) {
            case FeatureAction:
                return ActionSpecs.isAvailableCode(code);
            case FeatureEvent:
                return EventSpecs.isEventAvailable(code);
            default:
                return StateRegistry.isAvailable(code);
        }
    }
}
