/*
 * When performed, hides main's busy view with the stored animate flag. DelayedShowTask does the
 * same but passes true instead of false.
 */
package net.ixletro.android.tasker;

// Delayed hide task class (Main)
final class DelayedHideTask extends UiTask {
    // Fields
    final Main main;
    final boolean animate;

    // Constructor
    DelayedHideTask(final Main main, final boolean animate) {
        this.main = main;
        this.animate = animate;
    }

    @Override
    public final void perform() {
        Main.showBusyView(main, false, animate);
    }
}
