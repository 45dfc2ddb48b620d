/*
 * Gathers small helpers for dates, times and the calendar content provider. formatTime builds
 * hours.minutes text. getCalendars maps display names to ids under optional filters, and
 * getEventsAt lists the instances spanning one moment. getPackageCount and isInstalled let a
 * caller test each known provider package by index.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Date, time and the device calendar (calendars, event instances, the provider packages).
 */
final class CalendarHelper
{
    // packages that provide the calendar content provider; state 5 needs one
    private static final String [] CALENDAR_PACKAGES =
    {
        "com.android.providers.calendar",
        "com.google.android.providers.calendar"
    };

    private CalendarHelper()
    {
    }

    /**
     * A new Calendar in the default time zone and locale, set to the current time.
     */
    static Calendar now()
    {
        return Calendar.getInstance();
    }

    static String formatDate(Context context, Calendar cal)
    {
        return DateFormat.getDateFormat(context).format(cal.getTime());
    }

    // hours.minutes, so times compare as numbers
    static String formatTime(Calendar cal)
    {
        // Each part has two digits in Locale.US, so 9:05 becomes "09.05" on any device, and
        // "09.05" sorts before "13.30" both as text and as a number.
        return String.format(Locale.US, "%02d.%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * Calendar name -> calendar id. id -1 takes every calendar; visibleOnly and syncedOnly keep
     * only the calendars shown and synced.
     */
    static Map getCalendars(ContentResolver cr, int id, boolean visibleOnly, boolean syncedOnly)
    {
        final Map result = new HashMap(); // String -> Long
        // The where clause starts with the always-true "1", so each filter can be appended with "
        // AND " without checking whether another came first.
        final StringBuilder where = new StringBuilder("1");
        final List args = new ArrayList(); // String
        if (id != -1)
        {
            where.append(" AND ").append(CalendarContract.Calendars._ID).append("=?");
            // The id goes in as a bound argument rather than being pasted into the clause.
            args.add(Integer.toString(id));
        }
        if (visibleOnly)
            where.append(" AND ").append(CalendarContract.Calendars.VISIBLE).append("=1");
        if (syncedOnly)
            where.append(" AND ").append(CalendarContract.Calendars.SYNC_EVENTS).append("=1");
        final Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI,
            new String [] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME },
            where.toString(), (String []) args.toArray(new String [0]), null);
        // A null cursor, as when no provider answers, leaves the map empty.
        if (c != null)
        {
            while (c.moveToNext())
                result.put(c.getString(1), c.getLong(0));
            c.close();
        }
        return result;
    }

    // the event instances in progress at epochSec
    static List getEventsAt(Context context, long epochSec)
    {
        final List result = new ArrayList(); // CalendarEvent
        // Seconds become milliseconds. The same instant is both begin and end, so only instances
        // whose span covers it come back.
        final long ms = epochSec * 1000;
        final Cursor c = CalendarContract.Instances.query(context.getContentResolver(),
            new String [] { CalendarContract.Instances.TITLE, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.CALENDAR_DISPLAY_NAME },
            ms, ms);
        if (c != null)
        {
            while (c.moveToNext())
                result.add(new CalendarEvent(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
            c.close();
        }
        return result;
    }

    static int getPackageCount()
    {
        return CALENDAR_PACKAGES.length;
    }

    /**
     * index runs from 0 to getPackageCount() - 1. getPackageInfo throws NameNotFoundException for
     * a package that is not installed, which maps to false.
     */
    static boolean isInstalled(PackageManager pm, int index)
    {
        try
        {
            pm.getPackageInfo(CALENDAR_PACKAGES [index], 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
