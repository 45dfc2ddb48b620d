/*
 * An array adapter that holds task, scene or variable items for a list tab. Each row shows the
 * item's name on the left and, for variables only, the value on the right. Items come from
 * setItems, or from the applySort overloads, which load names from SceneManager in the requested
 * order. The filter text is only stored by setFilter; it takes effect when applyFilter passes it
 * to ArrayAdapter's built-in filter, which works on each item's string.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collection;

/**
 * The list of one of Main's tabs other than profiles: task or scene names, or variables with their
 * values (in the view R.id.value). The text filter matches the start of the names.
 */
final class NameListAdapter extends ArrayAdapter {
    private String filter = "";

    NameListAdapter(Context context) {
        // Resource 0 is passed because getView builds every row itself.
        super(context, 0);
    }

    void applySort(SceneManager data, int projectIndex, TaskSortOrder sort) {
        setItems(data.getTaskNames(data.getTaskList(projectIndex, sort)));
    }

    void applySort(SceneManager data, int projectIndex, SortOrder sort) {
        setItems(data.getSceneNames(projectIndex, sort, false));
    }

    void setItems(Collection items) {
        // Replaces every item with the collection's contents, in the collection's order.
        clear();
        addAll(items);
    }

    void setFilter(String filter) {
        this.filter = filter;
    }

    void applyFilter() {
        getFilter().filter(filter);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            // The name view gets width 0 and weight 1, so it takes all spare width and pushes the
            // value to the right edge.
            LinearLayout layout = new LinearLayout(getContext());
            int pad = DisplayUtils.dpToPx(12);
            layout.setPadding(pad, pad, pad, pad);
            layout.addView(new TextView(getContext()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView value = new TextView(getContext());
            value.setId(R.id.value);
            layout.addView(value);
            row = layout;
        }
        // Rows are reused, so both texts are set every time; non-variable items get an empty value
        // so that a reused row never shows a stale one.
        Object item = getItem(position);
        ((TextView)((ViewGroup)row).getChildAt(0)).setText(item.toString());
        ((TextView)row.findViewById(R.id.value)).setText(item instanceof VariableItem ? ((VariableItem)item).value : "");
        return row;
    }
}
