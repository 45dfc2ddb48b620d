/*
 * Sets up the action bar and options menu that the editors share: init only shows or hides the
 * home (up) button, and addItems adds the single cancel entry under whatever id the editor passes.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;

/**
 * The action bar and menu items that every editor shares.
 */
final class MenuHelper {
    private MenuHelper() {
    }

    static void init(Activity activity, boolean homeButton) {
        setHomeButton(activity, homeButton);
    }

    /** Home (up) in the action bar, which the editors take as "save and close". */
    static void setHomeButton(Activity activity, boolean show) {
        ActionBar bar = activity.getActionBar();
        // getActionBar gives null when the activity's theme has no action bar, and the call is
        // then skipped.
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(show);
    }

    /** The cancel item, under the editor's id for it (closes without saving). */
    static void addItems(Activity activity, int cancelId, Menu menu) {
        menu.add(0, cancelId, 0, android.R.string.cancel);
    }
}
