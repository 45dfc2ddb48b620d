/*
 * Handles drag events over the profile list. On start it may enter drag mode and animates the
 * anchor icon. During the drag it moves the drop highlight while reordering is allowed. On drop it
 * delegates to Main.dropProfile, and on end it passes the drag's local state to Main.dragEnded and
 * stops the drag.
 */
package net.ixletro.android.tasker;

import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

final class DragListener implements View.OnDragListener {
    final Main main;
    final ListView list;

    DragListener(final Main main, final ListView list) {
        this.main = main;
        this.list = list;
    }

    @Override
    public final boolean onDrag(final View view, final DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // setDragMode runs only when unlocked, with more than one profile and isDragMode
                // false. The icon animation always runs.
                if (!main.isLocked() && (main.data.getProfileCount() > 1) && !Main.isDragMode(main)) {
                    Main.setDragMode(main, true, true, false);
                }

                ListBuilderHelper.animateIcon(main, main.anchorIcon, true, true, false);
                // Returning true on start is what keeps the later events of this drag coming to
                // this listener.
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                main.dragHighlighter.highlight(list, 0);
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (main.canReorder()) {
                    final int dropResult = ListBuilderHelper.positionAt(list, (int) event.getX(), (int) event.getY());
                    // A -1 from positionAt is skipped, so the highlight stays where it was.
                    if (dropResult != -1) {
                        final int position = ListBuilderHelper.adjustPosition(list, dropResult);
                        main.dragHighlighter.highlight(list, position);
                    }
                }
                break;
            case DragEvent.ACTION_DROP:
                return Main.dropProfile(main, list, event.getX(), event.getY());
            case DragEvent.ACTION_DRAG_ENDED:
                // The local state is cast to Boolean, so each drag over this list must be started
                // with a Boolean as its local state.
                Main.dragEnded(main, (Boolean) event.getLocalState());
                main.stopDrag();
                break;
        }
        // Exit, location and end events all return false.
        return false;
    }
}
