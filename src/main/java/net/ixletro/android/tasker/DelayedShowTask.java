/*
 * When performed, shows main's busy view with the stored animate flag. DelayedHideTask does the
 * same but passes false.
 */
package net.ixletro.android.tasker;

// Delayed show task class (Main)
final class DelayedShowTask extends UiTask {
    // Fields
    final Main main;
    final boolean animate;

    // Constructor
    DelayedShowTask(final Main main, final boolean animate) {
        this.main = main;
        this.animate = animate;
    }

    @Override
    public final void perform() {
        Main.showBusyView(main, true, animate);
    }
}
