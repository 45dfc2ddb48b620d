package net.ixletro.android.tasker;

import android.content.Context;
import java.util.List;

/**
 * The task widgets that the user placed on the home screen.
 */
final class TaskerAppWidgetConfigure
{
    private TaskerAppWidgetConfigure()
    {
    }

    /** The names of the placed widgets. */
    static List getWidgetNames(Context context)
    {
        throw new UnsupportedOperationException("gap: TaskerAppWidgetConfigure.getWidgetNames");
    }
}
