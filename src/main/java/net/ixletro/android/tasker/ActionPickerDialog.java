/*
 * Lets the user pick an action in two steps: first a list of groups, then the actions of one
 * group. setListMode switches the list view's adapter between groupAdapter and itemAdapter to move
 * between the two steps. Clicking a group stores its position as itemAdapter's groupIndex and
 * opens the item list. Clicking an item turns it into an action code for onActionSelected, which
 * either stores the code in pendingAction and dismisses, or shows an error, tip or message and
 * stays open. Back in item mode returns to the group list instead of closing, and callers read the
 * result through getPendingAction.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public final class ActionPickerDialog extends PickerDialog {
    /**
     * Starts at -1 and changes only through setPendingAction or an accepted selection in
     * onActionSelected.
     */
    private int pendingAction = -1;
    /**
     * When set, action code 134 still goes through the plugin checks in onActionSelected, but it
     * is then neither accepted nor reported.
     */
    boolean showAll = false;
    /**
     * These themed icons are resolved once, in the constructor, from theme attributes.
     */
    Drawable actionIcon;
    Drawable settingIcon;
    Drawable removeIcon;

    /**
     * The list starts on groupAdapter. The closing setListMode(true, false, -1) then sets group
     * mode, clears showAll and shows the group list.
     */
    public ActionPickerDialog(final Activity activity) {
        super(activity, PluginType.Action);
        final Resources resources = activity.getResources();
        settingIcon = resources.getDrawable(ThemeUtil.getAttrResource(activity, R.attr.iconSetting));
        actionIcon = resources.getDrawable(ThemeUtil.getAttrResource(activity, R.attr.iconAction));
        removeIcon = resources.getDrawable(ThemeUtil.getAttrResource(activity, R.attr.iconRemove));
        groupAdapter = new ActionGroupAdapter(this);
        itemAdapter = new ActionListAdapter(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(groupAdapter);
        setListMode(true, false, -1);
    }

    @Override
    public final int getTitleId() {
        return 1789;
    }

    @Override
    public final List<String> search(final String query) {
        return ActionSpecs.findMatchingNames(query);
    }

    public final void setPendingAction(final int action) {
        pendingAction = action;
    }

    @Override
    public final void setItems(List list) {
        ((ActionListAdapter)itemAdapter).setItems(list);
    }

    public final void setListMode(final boolean listMode, final boolean showAll) {
        setListMode(listMode, showAll, -1);
    }

    /**
     * In list mode this shows the group list. Otherwise it shows the item list, with a header
     * named after the category of the chosen action code.
     */
    public final void setListMode(final boolean listMode, final boolean showAll, final int actionCode) {
        setGroupMode(listMode);
        this.showAll = showAll;

        if (listMode) {
            if (!isGroupMode()) {
                listView.setAdapter(groupAdapter);
            }
            showGroupList();
        } else {
            if (isGroupMode()) {
                listView.setAdapter((ActionListAdapter)itemAdapter);
            }
            // An actionCode of -1 or 140 keeps the current group and uses that group's code for
            // the header. Any other code moves itemAdapter to that action's group through
            // indexOfGroup.
            int actualActionCode = actionCode;
            if (actionCode == -1 || actionCode == 140) {
                actualActionCode = ((ActionListAdapter)itemAdapter).getGroupCode();
            } else {
                ((ActionListAdapter)itemAdapter).groupIndex = ActionSpecs.indexOfGroup(actionCode);
            }
            setHeader(ActionSpecs.getCategoryName(activity.getResources(), actualActionCode));
        }

        // The plugin button is visible only in item mode while the current group's code is 100. In
        // group mode, and for every other group, it is GONE.
        boolean isPluginsGroup = !isGroupMode() && (((ActionListAdapter)itemAdapter).getGroupCode() == 100);
        pluginButton.setVisibility(isPluginsGroup ? View.VISIBLE : View.GONE);
    }

    public final int getPendingAction() {
        return pendingAction;
    }

    @Override
    public final int getHintId() {
        return 97;
    }

    @Override
    public final int codeForName(String name) {
        return ActionSpecs.getCodeByName(name);
    }

    /**
     * Checks run in this order: an unknown plugin gives error 557, and a plugin that is not
     * installed gives error 655. After that, unless showAll hides code 134, a plugin or an
     * available code is accepted by storing pendingAction and dismissing.
     */
    @Override
    public final void onActionSelected(final int actionCode) {
        // Availability is refreshed first, so the isAvailableCode check below sees the current
        // state.
        ActionSpecs.updateAvailability(activity, actionCode);

        final boolean isPlugin = ActionSpecs.isPluginAction(actionCode);
        if (isPlugin && !PluginHelper.isKnown(activity, PluginType.Action, actionCode)) {
            UiHelper.error(activity, 557, new Object[0]);
        } else if (isPlugin && !PluginHelper.isInstalled(activity.getPackageManager(), PluginType.Action, actionCode)) {
            UiHelper.error(activity, 655, new Object[0]);
        } else if (!showAll || (actionCode != 134)) {
            if (
                    isPlugin ||
                            ActionSpecs.isAvailableCode(actionCode)) {
                pendingAction = actionCode;
                dismiss();
            } else {
                // Unavailable codes are handled here. Code 332 and the system-setting codes get
                // their own dialogs. Codes 511 and 806 first try a tip, and if that tip shows, the
                // generic message is skipped.
                if (actionCode == 332) {
                    MessageDialog.show(activity, 634, 1298);
                } else if (UiHelper.indexOf(actionCode, ActionSpecs.getSystemSettingCodes()) != -1) {
                    MessageDialog.show(activity, 29, Strings.get(activity, 1680, ActionSpecs.getActionTitle(actionCode), "4.2+"));
                } else if (
                        ((actionCode != 511) || !TipDisplay.maybeShow(activity, 940))

                        &&

                                ((actionCode != 806) || !TipDisplay.maybeShow(activity, 458))) {
                    // Reached for any other unavailable code, or for 511 or 806 when their tip did
                    // not show. The selected row is then cleared.
                    UiHelper.showMessage(activity, 664, new Object[0]);

                    final View selectedView = listView.getSelectedView();
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }
                }

                ((ActionListAdapter)itemAdapter).notifyDataSetInvalidated();
            }
        }
    }

    /**
     * A click in the group list sets groupIndex to the clicked position before switching modes.
     * This lets setListMode(false, showAll, -1) read that group's code for the header.
     */
    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        if (adapterView.getAdapter().equals(groupAdapter)) {
            ((ActionListAdapter)itemAdapter).groupIndex = position;
            setListMode(false, showAll, -1);

            // Some groups get a first-visit hint: 100 when no action plugins exist, 45, 130, and
            // 125 when a companion package is not installed, which prompts an install.
            int groupCode = ActionSpecs.getGroupCode(position);
            if ((groupCode == 100) && (PluginHelper.getCount(PluginType.Action) == 0)) {
                TipDisplay.maybeShow(activity, 778);
            } else if (groupCode == 45) {
                HintDialogs.showHintOnce(activity, 1, 1195, 1);
            } else if (groupCode == 130) {
                TipDisplay.maybeShow(activity, 1731);
            } else if ((groupCode == 125) &&
                    !PackageChecker.isInstalled(activity.getPackageManager(), "net.ixletro.android.zoom")) {
                UiHelper.promptZoomInstall(activity);
            }
        } else {
            // An item click maps its position within the current group to an action code.
            final int actionCode = ActionSpecs.getActionCode(((ActionListAdapter)itemAdapter).currentGroup(), position, 2);
            onActionSelected(actionCode);
        }
    }

    /**
     * Back in item mode is consumed and returns to the group list, keeping showAll. Every other
     * key, including Back in group mode, goes to the superclass.
     */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;

        if ((keyCode == KeyEvent.KEYCODE_BACK) && !isGroupMode()) {
            setListMode(true, showAll, -1);
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
