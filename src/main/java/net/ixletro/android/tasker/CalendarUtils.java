/*
 * Collects the distinct, non-empty titles or locations of the events in one calendar. The
 * calendar's display name is turned into an id through CalendarHelper.getCalendars, and then the
 * Events table is queried for just the wanted column.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads the device's calendars' events for the calendar arguments' pickers.
 */
final class CalendarUtils
{
    private CalendarUtils()
    {
    }

    /** The event titles in the named calendar. */
    static Set getEventTitles(ContentResolver resolver, String calendar)
    {
        return getEventColumn(resolver, calendar, CalendarContract.Events.TITLE);
    }

    /** The event locations in the named calendar. */
    static Set getEventLocations(ContentResolver resolver, String calendar)
    {
        return getEventColumn(resolver, calendar, CalendarContract.Events.EVENT_LOCATION);
    }

    // the distinct non-empty values, sorted; a calendar name that names no calendar means all of them
    private static Set getEventColumn(ContentResolver resolver, String calendar, String column)
    {
        // The TreeSet is what makes the result distinct and alphabetical.
        Set out = new TreeSet(); // String
        Map calendars = CalendarHelper.getCalendars(resolver, -1, false, false);
        // An unknown name gives a null id, so both the selection and its arguments are null and
        // the query covers every calendar.
        Long id = (Long) calendars.get(calendar);
        Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{column},
                id == null ? null : CalendarContract.Events.CALENDAR_ID + "=?",
                id == null ? null : new String[]{id.toString()}, null);
        if (c != null) {
            while (c.moveToNext())
                if (c.getString(0) != null && c.getString(0).length() > 0)
                    out.add(c.getString(0));
            c.close();
        }
        return out;
    }
}
