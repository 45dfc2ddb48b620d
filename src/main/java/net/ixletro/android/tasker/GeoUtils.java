/*
 * Parses "lat,long" text into a two-element array after checking latitude against 90 and longitude
 * against 180 degrees.
 */
package net.ixletro.android.tasker;

/**
 * Geographic values as users type them.
 */
final class GeoUtils
{
    private GeoUtils()
    {
    }

    /** "lat,long" in degrees, e.g. "51.5,-0.12"; null when the text is not one. */
    static double[] parseLatLong(String text)
    {
        String[] parts = text.split(",");
        // Three parts such as "1,2,3" give null, as do values like "abc,1" that fail to parse.
        if (parts.length != 2)
            return null;
        try {
            double lat = Double.parseDouble(parts[0].trim()), lon = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[] { lat, lon } : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
