package net.ixletro.android.tasker;

import android.view.View;

// Hide bar task class (Main)
final class HideBarTask extends UiTask {
    // Fields
    final Main main;

    // Constructor
    HideBarTask(final Main main) {
        this.main = main;
    }

    @Override
    public final void perform() {
        // GONE rather than INVISIBLE, so the bar also takes no layout space.
        main.busyView.setVisibility(View.GONE);
    }
}
