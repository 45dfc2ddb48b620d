/*
 * When run, scrolls main's list scroller to the index fixed at construction, so the scroll can be
 * posted to run later.
 */
package net.ixletro.android.tasker;

final class ListScrollRunnable implements Runnable {
    final Main main;
    final int index;

    ListScrollRunnable(final Main main, final int index) {
        this.main = main;
        this.index = index;
    }

    @Override
    public final void run() {
        main.listScroller.scrollTo(index);
    }
}
