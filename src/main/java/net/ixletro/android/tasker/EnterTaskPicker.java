/*
 * Opens the task picker for a profile's enter task. The picker is anchored to the first task view
 * of the profile's row when that view is found, and to Main's anchor icon otherwise.
 */
package net.ixletro.android.tasker;

import android.view.View;

// Enter task picker runnable class
final class EnterTaskPicker implements Runnable {
    // Fields
    final Main main;
    final Profile profile;

    // Constructor
    EnterTaskPicker(final Main main, final Profile profile) {
        this.main = main;
        this.profile = profile;
    }

    @Override
    public final void run() {
        // Null when Main finds no row for this profile id.
        View row = Main.findProfileRow(main, profile.getId());
        // Default anchor, kept when no row or no task view is found.
        View anchor = main.anchorIcon;

        // Either lookup may return null; each fallback keeps the previous anchor, so the popup
        // always gets a view.
        if (row != null) {
            View taskOne = row.findViewById(R.id.task_layout_one);
            if (taskOne != null) {
                anchor = taskOne;
            }
        }

        // ProfileAddOfType: enter = 0
        Main.pickTask(main, ProfilePopup.ProfileAddOfType, anchor, profile, 0);
    }
}
