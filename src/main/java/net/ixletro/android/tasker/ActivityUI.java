/*
 * Adds options menu items, all in group 0 with order 0, so they appear in the order they were
 * added.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.view.Menu;

/**
 * Options menu items that the editors add.
 */
final class ActivityUI
{
    private ActivityUI()
    {
    }

    static void addMenuItem(Activity activity, int itemId, int labelId, Menu menu)
    {
        menu.add(0, itemId, 0, Strings.get(activity, labelId));
    }

    static void addHelpItem(Activity activity, int itemId, Menu menu)
    {
        // The help item takes its label from the app's help string resource id.
        menu.add(0, itemId, 0, R.string.help);
    }
}
