/*
 * Parses a typed coordinate pair into two doubles, rejecting anything that is not exactly two
 * numbers within range.
 */
package net.ixletro.android.tasker;

final class GeoHelper
{
    private GeoHelper()
    {
    }

    /**
     * "lat,long" in degrees gives {lat, long}; anything else, or a value out of range, gives null.
     */
    static double[] parseLatLong(String text)
    {
        // split drops trailing empty strings, so "5," gives one part and null; "91,0" parses but
        // fails the range check.
        String[] parts = text.split(",");
        if (parts.length != 2)
            return null;
        try
        {
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            return (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) ? new double[] { lat, lon } : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
