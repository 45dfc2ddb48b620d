package net.ixletro.android.tasker;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The task widgets that the user placed on the home screen.
 */
final class TaskerAppWidgetConfigure
{
    private TaskerAppWidgetConfigure()
    {
    }

    /** The names of the placed widgets: each of this app's widget kinds with the placed widget's id. */
    static List getWidgetNames(Context context)
    {
        List names = new ArrayList(); // String
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager != null)
            for (AppWidgetProviderInfo info : manager.getInstalledProviders())
                if (info.provider.getPackageName().equals(context.getPackageName()))
                    for (int id : manager.getAppWidgetIds(info.provider))
                        names.add(info.loadLabel(context.getPackageManager()) + " " + id);
        return names;
    }
}
