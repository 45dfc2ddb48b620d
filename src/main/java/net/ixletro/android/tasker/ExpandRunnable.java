/*
 * Packages one element redraw as a Runnable for posting to another thread, where the constructor
 * captures the arguments and run hands context and scene path to the element.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

/**
 * Updates an element's shown contents on the view's thread after a variable it uses changed.
 */
final class ExpandRunnable implements Runnable
{
    final BaseElement element;
    final Context context;
    final String scenePath;
    final String origin;
    final Bundle data;

    ExpandRunnable(BaseElement element, Context context, String scenePath, String origin, Bundle data)
    {
        this.element = element;
        this.context = context;
        this.scenePath = scenePath;
        this.origin = origin;
        this.data = data;
    }

    @Override
    public final void run()
    {
        // The third argument is always zero here, whatever values the constructor received.
        element.updateDisplay(context, scenePath, 0);
    }
}
