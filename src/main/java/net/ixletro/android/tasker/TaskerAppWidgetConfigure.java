/*
 * Runs when the home screen places a widget. It lists task names, and the tapped name's task name,
 * text and icon XML go into state prefs under keys suffixed with the widget id. update then
 * rebuilds the widget's RemoteViews from those prefs. run later reads the name back to start the
 * task. setForName changes the text or icon of every placed widget with a given name, and forget
 * drops all three keys of one widget.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

/**
 * The configure screen of the app's home-screen widget: the task picked names the widget, which
 * shows the task's icon and name and runs it when tapped (TaskerAppWidgetProvider). Each placed
 * widget's name, icon and text are kept here, for Change Widget Icon (152) and Text (155).
 */
public final class TaskerAppWidgetConfigure
    extends Activity
    implements AdapterView.OnItemClickListener
{
    /**
     * Comes from the launch intent; it is INVALID_APPWIDGET_ID if the extra is missing, and every
     * pref key is suffixed with it.
     */
    private int widgetId;
    /**
     * Holds the names in the same order as the list rows, so onItemClick can index it by position.
     */
    private List names; // String

    @Override
    protected final void onCreate(Bundle state)
    {
        super.onCreate(state);
        // backing out leaves no widget
        setResult(RESULT_CANCELED);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        SceneManager data = SceneManager.getActiveInstance(this);
        // The task list is fetched in Alpha order, so the rows appear sorted by name.
        names = data.getTaskNames(data.getTaskList(-2, TaskSortOrder.Alpha));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        String name = (String)names.get(position);
        // The icon is stored as XML so that update can rebuild it from prefs alone, without the
        // task.
        Attribute icon = SceneManager.getActiveInstance(this).getTaskByName(name).getIcon();
        // Name and text both start as the task name; only the text can later change through
        // setForName. commit writes synchronously, so the update call below reads the new values.
        AppUtils.getStatePrefs(this).edit().putString("widgetName" + widgetId, name).putString("widgetText" + widgetId, name)
            .putString("widgetIcon" + widgetId, icon.toBundle(0).toXml(0)).commit();
        // The widget is drawn before RESULT_OK, so it shows the task from the start.
        update(this, widgetId);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }

    private static int [] getWidgetIds(Context context)
    {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, TaskerAppWidgetProvider.class));
    }

    /** The names of the placed widgets. */
    static List getWidgetNames(Context context)
    {
        // A name is added once even if several placed widgets share it, and only ids the
        // AppWidgetManager still reports are checked.
        List names = new ArrayList(); // String
        SharedPreferences prefs = AppUtils.getStatePrefs(context);
        for (int id : getWidgetIds(context))
            if (prefs.contains("widgetName" + id) && !names.contains(prefs.getString("widgetName" + id, null)))
                names.add(prefs.getString("widgetName" + id, null));
        return names;
    }

    // key is "widgetIcon" or "widgetText"; false when no placed widget has the name
    static boolean setForName(Context context, String name, String key, String value)
    {
        SharedPreferences prefs = AppUtils.getStatePrefs(context);
        boolean found = false;
        // Every placed widget with the name is changed. For example, two widgets for one task both
        // get the new icon and are each redrawn.
        for (int id : getWidgetIds(context))
            if (name.equals(prefs.getString("widgetName" + id, null)))
            {
                prefs.edit().putString(key + id, value).commit();
                update(context, id);
                found = true;
            }
        return found;
    }

    // shows the widget's icon and text; a tap goes to the provider with the widget's id
    static void update(Context context, int id)
    {
        SharedPreferences prefs = AppUtils.getStatePrefs(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // A widget with no stored text shows an empty string.
        views.setTextViewText(R.id.widget_text, prefs.getString("widgetText" + id, ""));
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        String icon = prefs.getString("widgetIcon" + id, null);
        // With no stored icon, or when getBitmap returns null, the placeholder drawable is shown.
        Bitmap bitmap = icon == null ? null : new Attribute(new AttributeBundle(icon)).getBitmap(context, size, size, "Widget");
        if (bitmap == null)
            views.setImageViewResource(R.id.widget_icon, R.drawable.icon_placeholder);
        else
            views.setImageViewBitmap(R.id.widget_icon, bitmap);
        Intent tap = new Intent(context, TaskerAppWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The widget id is the request code, so each widget keeps its own PendingIntent; extras
        // alone do not make PendingIntents distinct. FLAG_UPDATE_CURRENT refreshes the extras on
        // an existing one.
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getBroadcast(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        AppWidgetManager.getInstance(context).updateAppWidget(id, views);
    }

    // the task the widget is named after, run as a tap in the task list runs it
    static void run(Context context, int id)
    {
        String name = AppUtils.getStatePrefs(context).getString("widgetName" + id, null);
        SceneManager data = SceneManager.getActiveInstance(context);
        // If the stored name is missing or no task has that name any more, only a warning is
        // logged and nothing runs.
        if (name != null && data.isTaskNameUsed(name))
            ExecuteService.startTask(context, data.getTaskByName(name).copy(), 0, -1, null, null, null);
        else
            Log.warn("Widget", "no task for widget " + id + ": " + name);
    }

    static void forget(Context context, int id)
    {
        // All three keys for the id are removed together, so a later widget with the same id
        // starts empty.
        AppUtils.getStatePrefs(context).edit().remove("widgetName" + id).remove("widgetText" + id).remove("widgetIcon" + id).commit();
    }
}
