/*
 * Shows main's running tasks on click, and does nothing while main is busy.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ShowTaskListener implements View.OnClickListener {
    final Main main;

    ShowTaskListener(final Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(final View view) {
        if (main.isBusy()) return;
        Main.showRunningTasks(main);
    }
}
