/*
 * Wraps LocationManager.getLastKnownLocation so that a missing service, a missing permission or an
 * unknown provider all give null, the last two with a warning in the log. It also formats a fix as
 * latitude,longitude.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The last fixes the location providers know, for the location variables.
 */
final class LocationHelper
{
    private LocationHelper()
    {
    }

    // null when there is no fix, no such provider or no permission
    static Location getLastFix(Context context, String provider)
    {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try
        {
            return lm == null ? null : lm.getLastKnownLocation(provider);
        }
        catch (SecurityException | IllegalArgumentException e)
        {
            Log.warn("LocationHelper", "no fix from " + provider + ": " + e);
            return null;
        }
    }

    static String formatLatLong(Location location)
    {
        // Uses the default text of each double with no rounding, for example 51.5,-0.12.
        return location.getLatitude() + "," + location.getLongitude();
    }
}
