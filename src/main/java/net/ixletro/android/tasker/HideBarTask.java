package net.ixletro.android.tasker;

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
        // 8 is View.GONE, so the bar also takes no layout space.
        main.busyView.setVisibility(8);
    }
}
