/*
 * Handles a pick from the context type menu: it stores the chosen slot on Main, then either lists
 * the named slot-3 entries or opens the context editor, moving a state pick to a state slot the
 * profile doesn't use yet.
 */
package net.ixletro.android.tasker;

import android.view.View;

// Context type menu listener class
final class ContextTypeMenuListener implements MenuListener {
    // Fields
    final Main main;
    final View view;

    // Constructor
    ContextTypeMenuListener(final Main main, final View view) {
        this.main = main;
        this.view = view;
    }

    @Override
    public final void onMenuResult(final MenuResult menuItem) {
        if (menuItem.isCancelled()) return;

        // Stored on Main first, since the later steps read this shared field and may rewrite it.
        main.currentSlot = menuItem.getIndex();

        // Slot 3 opens the named-entry list whenever named contexts exist. Otherwise the chosen
        // slot is used directly.
        if ((main.currentSlot != 3) || (main.data.getVariableNames(3).size() <= 0)) {
            // Example: picking 4 when the profile already has 4 and 5 moves the pick to 6; with no
            // selected profile the pick stays as chosen.
            if ((main.selectedProfile != null) && ContextSpec.isStateSlot(main.currentSlot)) {
                // Use the first free slot from 4 to 6
                for (int i = 4; i <= 6; i++) {
                    // When slots 4 to 6 are all taken, the chosen slot is kept unchanged.
                    if (!main.selectedProfile.hasContextType(i)) {
                        main.currentSlot = i;
                        break;
                    }
                }
            }
            Main.editContextOfType(main, main.selectedProfile, main.currentSlot, true);
        } else {
            Main.showLocationContexts(main, view);
        }
    }
}
