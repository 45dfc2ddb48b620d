package net.ixletro.android.tasker;

// Main deferred action class
final class MainDeferredAction implements Runnable {
    // Fields
    final Main main;

    // Constructor
    MainDeferredAction(final Main main) {
        this.main = main;
    }

    @Override
    public final void run() {
        // Runs showAddTip on the thread that executes this runnable.
        Main.showAddTip(main);
    }
}
