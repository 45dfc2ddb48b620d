package net.ixletro.android.tasker;

// Main state task class (Main)
final class MainStateTask extends UiTask {
    // Fields
    final Main main;

    // Constructor
    MainStateTask(final Main main) {
        this.main = main;
    }

    @Override
    public final void perform() {
        // Always passes false to setLoading and carries no state beyond main.
        Main.setLoading(main, false);
    }
}
