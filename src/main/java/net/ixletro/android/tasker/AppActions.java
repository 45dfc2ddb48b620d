/*
 * Turns category-15 actions into intents and process calls: alarms, calendar events, launching and
 * stopping apps, the home screen, the last app and maps. Activity intents go through start, which
 * adds the new-task flag a service needs and turns a missing activity into -3. Root commands go
 * through runRoot, which AlertActions also uses for its LED fallback.
 */
package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.provider.CalendarContract;

import java.io.IOException;

/**
 * Runs the actions of category 15 for ExecuteService.executeAction.
 */
final class AppActions
{
    private AppActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        switch (action.getCode())
        {
        case 566:
        {
            // Skip-UI is the inverse of argument 3, so with argument 3 unchecked the alarm is set
            // without showing the clock app.
            final Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, ExecuteService.intArg(service, action, 0, vars, 0))
                .putExtra(AlarmClock.EXTRA_MINUTES, ExecuteService.intArg(service, action, 1, vars, 0))
                .putExtra(AlarmClock.EXTRA_SKIP_UI, !action.getBoolArg(3).getValue());
            // An empty message adds no label extra.
            final String message = text(service, action, 2, vars);
            if (message.length() > 0)
                intent.putExtra(AlarmClock.EXTRA_MESSAGE, message);
            return start(service, intent);
        }
        case 567:
        {
            // calendar 1, title 2, description 3, location 4; all day 5, available 6
            final Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, text(service, action, 2, vars))
                .putExtra(CalendarContract.Events.DESCRIPTION, text(service, action, 3, vars))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, text(service, action, 4, vars))
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, action.getBoolArg(5).getValue())
                .putExtra(CalendarContract.Events.AVAILABILITY, action.getBoolArg(6).getValue()
                    ? CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY);
            // An empty calendar argument leaves the calendar id extra out.
            final String calendar = text(service, action, 1, vars);
            if (calendar.length() > 0)
                intent.putExtra(CalendarContract.Events.CALENDAR_ID, calendar);
            return start(service, intent);
        }
        case 25:
            return start(service, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        case 18:
        {
            final AppArg app = action.getAppArg(0);
            // An unset app argument fails the action before anything is stopped.
            if (!app.isSet())
                return new ActionResult(-3);
            // with root (1) the app is stopped outright, else only its background processes end
            if (action.getBoolArg(1).getValue())
                return new ActionResult(runRoot("am force-stop " + app.getPackageName()) ? -1 : -3);
            ((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(app.getPackageName());
            return new ActionResult(-1);
        }
        case 20:
        {
            final AppArg app = action.getAppArg(0);
            if (!app.isSet())
                return new ActionResult(-3);
            // When an activity is named, the intent targets it directly. With only a package, the
            // package's launch intent is used; that is null when the package has none or isn't
            // installed, and a null intent fails the action.
            final Intent intent = app.getClassName().length() > 0 ? new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app.getPackageName(), app.getClassName()))
                : service.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null)
                return new ActionResult(-3);
            final String data = text(service, action, 1, vars);
            if (data.length() > 0)
                intent.setData(Uri.parse(data));
            // Argument 2 keeps the started activity out of the recents list.
            if (action.getBoolArg(2).getValue())
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            return start(service, intent);
        }
        case 22:
        {
            final ComponentName last = MonitorService.getLastApp();
            // If MonitorService has no app recorded yet, the action fails.
            if (last == null)
                return new ActionResult(-3);
            return start(service, new Intent(Intent.ACTION_MAIN).setComponent(last));
        }
        case 119:
            return start(service, new Intent(Intent.ACTION_VIEW, mapUri(service, action, vars)));
        default:
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return new ActionResult(-3);
        }
    }

    private static String text(ExecuteService service, Param action, int argIndex, Bundle vars)
    {
        final String text = ExecuteService.getArgValue(service, argIndex, action, vars);
        return text == null ? "" : text;
    }

    // a place by address (1) or lat,long (2); mode 0 shows it with zoom (3) and label (4), 1 navigates
    // to it, 2 shows its street view
    private static Uri mapUri(ExecuteService service, Param action, Bundle vars)
    {
        // The lat,long argument wins over the address when both are given.
        final String latLong = text(service, action, 2, vars);
        final String place = latLong.length() > 0 ? latLong : text(service, action, 1, vars);
        // Mode 0 with the address "Main St", no lat,long and no zoom gives geo:0,0?q=Main%20St.
        // With lat,long "1.5,2.5", zoom 10 and label "Home" it gives
        // geo:1.5,2.5?z=10&q=1.5%2C2.5(Home).
        switch (ExecuteService.intArg(service, action, 0, vars, 0))
        {
        case 1:
            return Uri.parse("google.navigation:q=" + Uri.encode(place));
        case 2:
            // Street view takes the coordinates raw in cbll; with only an address it falls back to
            // a query.
            return Uri.parse(latLong.length() > 0 ? "google.streetview:cbll=" + latLong : "google.streetview:q=" + Uri.encode(place));
        default:
            final String label = text(service, action, 4, vars);
            final int zoom = ExecuteService.intArg(service, action, 3, vars, 0);
            return Uri.parse("geo:" + (latLong.length() > 0 ? latLong : "0,0") + "?" + (zoom > 0 ? "z=" + zoom + "&" : "")
                + "q=" + Uri.encode(place + (latLong.length() > 0 && label.length() > 0 ? "(" + label + ")" : "")));
        }
    }

    // true when su ran the command and it exited with 0
    static boolean runRoot(String command)
    {
        try
        {
            // waitFor blocks the calling thread until su exits, and stderr is merged into stdout.
            // A refused su or a failing command gives a non-zero exit and false.
            return new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start().waitFor() == 0;
        }
        catch (IOException | InterruptedException e)
        {
            Log.warn("E", "su " + command + ": " + e);
            return false;
        }
    }

    private static ActionResult start(ExecuteService service, Intent intent)
    {
        try
        {
            // A service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK; the flag is added to whatever intent is passed.
            service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return new ActionResult(-1);
        }
        catch (ActivityNotFoundException e)
        {
            Log.warn("E", "no activity for " + intent + ": " + e);
            return new ActionResult(-3);
        }
    }
}
