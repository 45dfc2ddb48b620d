/*
 * Captures an element when constructed and, when posted and run, calls its applyPadding; the
 * element reference can't change afterwards.
 */
package net.ixletro.android.tasker;

/**
 * Re-applies an element's geometry to its views on the view's thread.
 */
final class RefreshRunnable implements Runnable
{
    final BaseElement element;

    RefreshRunnable(BaseElement element)
    {
        this.element = element;
    }

    @Override
    public final void run()
    {
        element.applyPadding();
    }
}
