/*
 * Makes run final so every subclass puts its work in perform, which run calls once each time it is
 * posted.
 */
package net.ixletro.android.tasker;

/**
 * A step that must run on the UI thread; Main posts it to its handler.
 */
abstract class UiTask implements Runnable {
    @Override
    public final void run() {
        perform();
    }

    public abstract void perform();
}
