package net.ixletro.android.tasker;

/**
 * One calendar event instance, as read by PackageHelper.getEventsAt.
 */
final class Holiday
{
    final String title;
    final String description;
    final String location;
    // the name of its calendar
    final String calendar;

    Holiday(String title, String description, String location, String calendar)
    {
        this.title = title;
        this.description = description;
        this.location = location;
        this.calendar = calendar;
    }
}
