/*
 * Carries out a tab menu choice. The result index maps onto TabMenuItem.values(), so the menu
 * order must follow that enum, and a cancelled menu does nothing.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;

final class TabMenuListener implements MenuListener {
    final Main main;
    final ActionBar.Tab tab;
    final int index;

    TabMenuListener(final Main main, final ActionBar.Tab tab, final int index) {
        this.main = main;
        this.tab = tab;
        this.index = index;
    }

    @Override
    public final void onMenuResult(final MenuResult menuItem) {
        if (menuItem.isCancelled()) return;

        final TabMenuItem action =
                TabMenuItem.values()[menuItem.getIndex()];

        switch (action) {
            case SetSort:
                Main.showSortMenu(main, tab, index);
                break;
            case ClearAll:
                // Clears variables with an empty first argument, then refreshes the variable list
                // so it shows the change.
                Variables.clearVars(main, "", false, false, true, null);
                main.refresh(EntityType.Variable);
                break;
            case Import:
                // Imports into main.currentTab, not into the tab stored in this listener.
                main.importInto(main.currentTab);
                break;
        }
    }
}
