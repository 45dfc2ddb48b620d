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
        // Always passes false to access$8200 and carries no state beyond main.
        Main.access$8200(main, false);
    }
}
