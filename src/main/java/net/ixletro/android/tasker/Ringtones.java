/*
 * Maps between a sound's URI and its title for one RingtoneManager type: a title comes from the
 * Ringtone for a URI, and findUri walks the manager's cursor for the first row whose title matches
 * exactly.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * The device's sounds of one RingtoneManager type (ringer, notification, alarm), by title.
 */
final class Ringtones
{
    private Ringtones()
    {
    }

    /** The title of the type's default sound, null when there is none. */
    static String getDefaultName(Context context, int type)
    {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // With no default set for the type, null comes back without any lookup.
        return uri == null ? null : getTitle(context, type, uri);
    }

    static String getTitle(Context context, int type, Uri uri)
    {
        Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(context, uri);
        return ringtone == null ? null : ringtone.getTitle(context);
    }

    /** The sound of that type with that title, null when there is none. */
    static Uri findUri(Context context, int type, String title)
    {
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(type);
        Cursor cursor = manager.getCursor();
        // Rows are tried from position 0 until moveToPosition fails; the first exact,
        // case-sensitive match wins, so duplicate titles give the earlier URI.
        if (cursor != null)
            for (int i = 0; cursor.moveToPosition(i); i++)
                if (title.equals(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)))
                    return manager.getRingtoneUri(i);
        return null;
    }
}
