package net.ixletro.android.tasker;

/**
 * Clears the pressed look. startTime only feeds the elapsed time in the log line.
 */
final class FakeClickEndRunnable implements Runnable
{
    final FakeClickListener parent;
    final long startTime;

    FakeClickEndRunnable(FakeClickListener parent, long now)
    {
        this.parent = parent;
        startTime = now;
    }

    @Override
    public final void run()
    {
        long now = System.currentTimeMillis();
        Log.debug("SE", parent.element.getName() + ": do fakeClickEnd elapsed " + (now - startTime));
        // a tap that ended its scene left the element no view to reset
        if (parent.element.getDisplay() != null)
            parent.element.clearPressed();
    }
}
