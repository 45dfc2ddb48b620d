/*
 * Tracks selected row positions in a set and shows or hides each row's indicator view to match.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the profile list: keeps which rows are selected and shows that on each row's indicator.
 */
abstract class SelectableListAdapter extends BaseAdapter {
    final Set selected = new HashSet(); /* Integer position */

    SelectableListAdapter(Context context) {
    }

    final int getSelectedCount() {
        return selected.size();
    }

    final void setupIndicator(int position, LinearLayout indicator) {
        // The position autoboxes to Integer and so matches the Integer positions in the set. An
        // unselected row uses GONE, so its indicator takes no space.
        indicator.setVisibility(selected.contains(position) ? View.VISIBLE : View.GONE);
    }
}
