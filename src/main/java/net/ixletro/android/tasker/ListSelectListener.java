package net.ixletro.android.tasker;

import java.util.List;

// List select listener class
final class ListSelectListener implements MenuListener {
    // Fields
    final Main main;
    final List list;

    // Constructor
    ListSelectListener(final Main main, final List list) {
        this.main = main;
        this.list = list;
    }

    @Override
    public final void onMenuResult(final MenuResult menuItem) {
        if (menuItem.isCancelled()) return;

        final int selectedIndex = menuItem.getIndex();

        // Any other index must lie within list, whose names are looked up as slot 3 contexts. The
        // sentinel is far outside any list position.
        if (selectedIndex == Main.NEW_ENTRY) {
            // Sentinel index: create a new one
            Main.editContextOfType(main, main.selectedProfile, 3, true);
        } else {
            // Use the existing named entry at this index
            ProfileContext context = main.data.getProfileVar((String)list.get(selectedIndex), 3);
            Main.reuseContext(main, context);
        }
    }
}
