/*
 * Builds a vertical layout of search box, group header, list and rescan button, and leaves the
 * content to a subclass through abstract hooks. Typed text goes through the Matches filter to
 * search, and a chosen match goes through codeForName to onActionSelected, so searching ends in
 * the same call as picking. The subclass must create groupAdapter and itemAdapter and put one on
 * listView; the header and pluginButton start hidden and only show when the subclass turns them
 * on.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that picks one entry (an action, a condition) first by group, then within the group, or
 * by name through the search box. The list shows groupAdapter or itemAdapter; the subclass switches
 * them and handles the list's clicks.
 */
abstract class PickerDialog extends Dialog implements AdapterView.OnItemClickListener
{
    final Activity activity;
    final PluginType pluginType;
    final ListView listView;
    final View pluginButton;
    /**
     * Set by the subclass, not here. isGroupMode tells them apart by identity, so they must be
     * distinct objects, and itemAdapter must exist before the scan button or setHeader is used.
     */
    BaseAdapter groupAdapter, itemAdapter;
    private final TextView header;

    PickerDialog(Activity activity, PluginType pluginType)
    {
        super(activity);
        this.activity = activity;
        this.pluginType = pluginType;
        // getTitleId and getHintId run inside this constructor, before the subclass's own fields
        // are assigned, so they must return values that don't depend on those fields.
        setTitle(Strings.get(activity, getTitleId()));

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        final AutoCompleteTextView searchBox = new AutoCompleteTextView(activity);
        searchBox.setHint(Strings.get(activity, getHintId()));
        searchBox.setSingleLine(true);
        searchBox.setAdapter(new Matches());
        // A name picked from the matches selects its entry as a list click would.
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                int code = codeForName((String) parent.getItemAtPosition(position));
                // -1 means the picked text names no entry, and nothing happens.
                if (code != -1)
                    onActionSelected(code);
            }
        });
        root.addView(searchBox);

        header = new TextView(activity);
        header.setVisibility(View.GONE);
        root.addView(header);

        listView = new ListView(activity);
        // Height 0 with weight 1 lets the list take whatever height the box, header and button
        // leave.
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Looks for newly installed plugins and shows them.
        ImageButton scan = new ImageButton(activity);
        scan.setImageResource(android.R.drawable.ic_popup_sync);
        scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The item list is told to redraw after the rescan so added or removed plugins
                // show; this needs itemAdapter to be set.
                PluginHelper.scan(PickerDialog.this.activity, PickerDialog.this.pluginType);
                itemAdapter.notifyDataSetChanged();
            }
        });
        pluginButton = scan;
        pluginButton.setVisibility(View.GONE);
        root.addView(pluginButton);

        setContentView(root);
    }

    abstract int getTitleId();

    abstract int getHintId();

    abstract List<String> search(String query);

    abstract void setItems(List list);

    /** -1 when no entry has that name. */
    abstract int codeForName(String name);

    abstract void onActionSelected(int code);

    /** Whether the list shows the groups now; setListMode switches the adapter after asking. */
    final boolean isGroupMode()
    {
        // Compares adapter instances, so the answer holds only while groupAdapter is the one set
        // on the list.
        return listView.getAdapter() == groupAdapter;
    }

    /** The group header shows only over a group's entries. */
    final void setGroupMode(boolean groupMode)
    {
        header.setVisibility(groupMode ? View.GONE : View.VISIBLE);
    }

    final void showGroupList()
    {
        groupAdapter.notifyDataSetChanged();
    }

    final void setHeader(String text)
    {
        header.setText(text);
        itemAdapter.notifyDataSetChanged();
    }

    // the names that search gives for the typed text, all of them shown
    private final class Matches extends ArrayAdapter
    {
        Matches()
        {
            // Starts empty; the filter below fills it for each query.
            super(activity, android.R.layout.simple_dropdown_item_1line);
        }

        /**
         * Replaces ArrayAdapter's own filter, which would keep only entries whose words start with
         * the typed text, so every name search returns is offered.
         */
        @Override
        public Filter getFilter()
        {
            return new Filter() {
                protected FilterResults performFiltering(CharSequence text)
                {
                    // Filter runs this on a worker thread, so search must not touch views; null
                    // text gives an empty list without calling search.
                    FilterResults results = new FilterResults();
                    results.values = text == null ? new ArrayList() : search(text.toString());
                    return results;
                }

                protected void publishResults(CharSequence text, FilterResults results)
                {
                    // Runs on the UI thread; old matches are cleared first so each query shows
                    // only its own results.
                    clear();
                    addAll((List) results.values);
                }
            };
        }
    }
}
