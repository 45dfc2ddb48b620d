/*
 * Feeds the picker's group list: each position is a group index, which ActionSpecs turns into a
 * group code and then into the category name shown in a plain text row.
 */
package net.ixletro.android.tasker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The action picker's list of action groups, one row per group in ActionSpecs' group order.
 */
final class ActionGroupAdapter extends BaseAdapter
{
    private final ActionPickerDialog dialog;

    ActionGroupAdapter(ActionPickerDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public int getCount()
    {
        // Group indexes run from 0 to the highest one, so the count is one more: a highest index
        // of 9 gives 10 rows.
        return ActionSpecs.getMaxGroupIndex() + 1;
    }

    @Override
    public Object getItem(int position)
    {
        return ActionSpecs.getGroupCode(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is, and only its text is replaced.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(dialog.activity).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(ActionSpecs.getCategoryName(dialog.activity.getResources(), ActionSpecs.getGroupCode(position)));
        return view;
    }
}
