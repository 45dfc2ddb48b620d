/*
 * Keeps one highlighted row view. highlight unmarks the previous row before activating the row now
 * at the given position, and clear removes the mark.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.ListView;

/**
 * Scrolls Main's list to a row, and marks the row that a drag is over.
 */
final class ListViewHelper {
    ListView list;
    private View highlighted;

    void scrollTo(int position) {
        list.setSelection(position);
    }

    void clear() {
        if (highlighted != null)
            highlighted.setActivated(false);
        highlighted = null;
    }

    // unmarks the row marked before
    void highlight(ListView list, int position) {
        if (highlighted != null)
            highlighted.setActivated(false);
        // A position maps to a child by subtracting the first visible position; a row that is off
        // screen gives null, and nothing is marked.
        highlighted = list.getChildAt(position - list.getFirstVisiblePosition());
        if (highlighted != null)
            highlighted.setActivated(true);
    }
}
