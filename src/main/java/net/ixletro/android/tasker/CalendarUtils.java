package net.ixletro.android.tasker;

import android.content.ContentResolver;

import java.util.Map;
import java.util.Set;

/**
 * Reads the device's calendars and their events for the calendar arguments' pickers.
 */
final class CalendarUtils
{
    private CalendarUtils()
    {
    }

    /** The event titles in the named calendar. */
    static Set getEventTitles(ContentResolver resolver, String calendar)
    {
        throw new UnsupportedOperationException("gap: CalendarUtils.getEventTitles");
    }

    /** The event locations in the named calendar. */
    static Set getEventLocations(ContentResolver resolver, String calendar)
    {
        throw new UnsupportedOperationException("gap: CalendarUtils.getEventLocations");
    }

    /** The calendars by name. */
    static Map getCalendars(ContentResolver resolver, int account, boolean visibleOnly, boolean writableOnly)
    {
        throw new UnsupportedOperationException("gap: CalendarUtils.getCalendars");
    }
}
