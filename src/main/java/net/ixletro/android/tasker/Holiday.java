package net.ixletro.android.tasker;

/**
 * One calendar event instance, as read by PackageHelper.getEventsAt.
 */
final class Holiday
{
    final String title;
    final String description;
    final String location;

    Holiday(String title, String description, String location)
    {
        this.title = title;
        this.description = description;
        this.location = location;
    }
}
