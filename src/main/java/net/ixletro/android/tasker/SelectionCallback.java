/*
 * Turns item gesture events into drag-mode and selection changes on main. Each release, select and
 * long select first stops any running drag.
 */
package net.ixletro.android.tasker;

// Selection mode callback class
final class SelectionCallback implements ItemGestureListener {
    // Fields
    final Main main;

    // Constructor
    SelectionCallback(final Main main) {
        this.main = main;
    }

    @Override
    public final void onModeChange(final int itemCount) {
        // A count of 0 changes nothing. -1 turns drag mode on, and any other non-zero count turns
        // it off.
        if (itemCount != 0) {
            Main.setDragMode(main, itemCount == -1, true, false);
        }
    }

    @Override
    public final void onRelease(final int action) {
        main.stopDrag();

        // A release with -1 leaves drag mode. Any other value toggles the selection for that
        // value.
        if (action == -1) {
            Main.setDragMode(main, false, true, false);
        } else {
            Main.toggleSelection(main, action);
        }
    }

    @Override
    public final boolean onLongSelect(final int itemsChanged) {
        main.stopDrag();
        // The gesture's result is whatever main.handleLongClick returns.
        return main.handleLongClick(itemsChanged);
    }

    @Override
    public final void onSelect(final int itemsChanged) {
        main.stopDrag();
        Main.toggleSelection(main, itemsChanged);
    }
}
