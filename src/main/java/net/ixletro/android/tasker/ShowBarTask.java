package net.ixletro.android.tasker;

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
        // 0 is View.VISIBLE.
        main.busyView.setVisibility(0);
    }
}
