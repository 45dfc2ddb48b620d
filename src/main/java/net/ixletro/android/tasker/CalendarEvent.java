/*
 * An immutable holder for the title, description, location and calendar name of one event
 * instance; each field is taken as the cursor's getString returned it, null included.
 */
package net.ixletro.android.tasker;

/**
 * One calendar event instance, as read by CalendarHelper.getEventsAt.
 */
final class CalendarEvent
{
    final String title;
    final String description;
    final String location;
    // the name of its calendar
    final String calendar;

    CalendarEvent(String title, String description, String location, String calendar)
    {
        this.title = title;
        this.description = description;
        this.location = location;
        this.calendar = calendar;
    }
}
