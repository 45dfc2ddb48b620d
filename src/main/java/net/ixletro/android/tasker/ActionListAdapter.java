/*
 * Shows either the actions of the selected group or, once setItems has given a list of names,
 * those names instead. getCount, getItem and getView each check names first, so one switch changes
 * all three together. The dialog supplies the activity used for inflating rows and the three
 * icons.
 */
package net.ixletro.android.tasker;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The action picker's list of the actions in group groupIndex (a position in ActionSpecs' group
 * list). Deprecated actions show the remove icon and setting actions the setting icon.
 */
final class ActionListAdapter extends BaseAdapter
{
    private final ActionPickerDialog dialog;
    /**
     * getCount, getItem and getView read it afresh on every call, so a new value shows only after
     * notifyDataSetChanged; setting it doesn't call that.
     */
    public int groupIndex = 0;
    // names shown in place of the group's actions; null shows the group
    private List names = null; // String

    ActionListAdapter(ActionPickerDialog dialog)
    {
        this.dialog = dialog;
    }

    int currentGroup()
    {
        return groupIndex;
    }

    int getGroupCode()
    {
        return ActionSpecs.getGroupCode(groupIndex);
    }

    /**
     * Passing null returns the list to the group's actions; notifyDataSetChanged makes the view
     * redraw with the new count and rows.
     */
    void setItems(List names)
    {
        this.names = names;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return names != null ? names.size() : ActionSpecs.getActionCount(groupIndex, 0);
    }

    @Override
    public Object getItem(int position)
    {
        return names != null ? names.get(position) : Integer.valueOf(ActionSpecs.getActionCode(groupIndex, position, 2));
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(dialog.activity).inflate(android.R.layout.simple_list_item_1, parent, false));
        // In names mode the icon stays null, which also clears an icon left behind on a recycled
        // row.
        Drawable icon = null;
        if (names != null)
            view.setText((String) names.get(position));
        else {
            int code = ActionSpecs.getActionCode(groupIndex, position, 2);
            int groupCode = getGroupCode();
            view.setText(ActionSpecs.getActionTitle(code));
            // Every row of group 140 gets the remove icon; in other groups a configurable action
            // gets the setting icon, except in group 100, where every row gets the plain action
            // icon.
            icon = groupCode == 140 ? dialog.removeIcon
                    : groupCode != 100 && ActionSpecs.isConfigurable(code) ? dialog.settingIcon : dialog.actionIcon;
        }
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        return view;
    }
}
