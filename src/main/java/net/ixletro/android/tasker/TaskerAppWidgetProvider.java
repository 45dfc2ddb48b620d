/*
 * Receives the home-screen widget's broadcasts. An intent with no action is the widget's own tap,
 * and it runs that widget id's task through TaskerAppWidgetConfigure. Framework broadcasts go to
 * AppWidgetProvider, which calls onUpdate to redraw each id and onDeleted to forget each removed
 * id.
 */
package net.ixletro.android.tasker;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The app's home-screen widget: an icon and a text, set up by TaskerAppWidgetConfigure; a tap
 * comes back here with the widget's id and runs its task.
 */
public final class TaskerAppWidgetProvider
    extends AppWidgetProvider
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // A tap intent without the id extra reaches run as INVALID_APPWIDGET_ID. Every intent that
        // carries an action must go to super, or onUpdate and onDeleted would never be called.
        if (intent.getAction() == null)
            TaskerAppWidgetConfigure.run(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
        else
            super.onReceive(context, intent);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int [] ids)
    {
        for (int id : ids)
            TaskerAppWidgetConfigure.update(context, id);
    }

    @Override
    public final void onDeleted(Context context, int [] ids)
    {
        for (int id : ids)
            TaskerAppWidgetConfigure.forget(context, id);
    }
}
