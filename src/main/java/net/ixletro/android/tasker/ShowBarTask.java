package net.ixletro.android.tasker;

import android.view.View;

// Show bar task class (Main)
final class ShowBarTask extends UiTask {
    // Fields
    final Main main;

    // Constructor
    ShowBarTask(final Main main) {
        this.main = main;
    }

    @Override
    public final void perform() {
        main.busyView.setVisibility(View.VISIBLE);
    }
}
