/*
 * A profile condition covering a circle on the map, saved under tag Loc at version 1, with
 * latitude and longitude stored as strings and the radius as an int.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;
import android.location.Location;

import java.util.Locale;

/**
 * The location context (type 3): within a radius (metres) of a point.
 */
public class LocationContext extends ProfileContext
{
	private double latitude;
	private double longitude;
	private int radius;

	public LocationContext(AttributeBundle b)
	{
		super(3);
		b.verify("Loc", 1);
		// The coordinates are kept as text and parsed back here, so a non-numeric value throws
		// NumberFormatException.
		latitude = Double.parseDouble(b.getString("lat"));
		longitude = Double.parseDouble(b.getString("lon"));
		radius = b.getInt("rad");
		// restoreFrom reads the state that all contexts share, after this type's own fields.
		restoreFrom(b);
	}

	@Override
	public final AttributeBundle serialize(int flags)
	{
		final AttributeBundle b = new AttributeBundle("Loc", 1);
		b.putString("lat", String.valueOf(latitude));
		b.putString("lon", String.valueOf(longitude));
		b.putInt("rad", radius);
		saveTo(b);
		return b;
	}

	@Override
	public final String getDescription(Resources res)
	{
		// Example: 51.5, -0.12 and 200 read "51.50000, -0.12000 / 200". Locale.ROOT keeps the dot
		// as the decimal separator on every device.
		return String.format(Locale.ROOT, "%.5f, %.5f / %d", latitude, longitude, radius);
	}

	// the fix lies within the radius; no fix is no place
	final boolean contains(Location fix)
	{
		if (fix == null)
			return false;
		final float[] metres = new float[1];
		Location.distanceBetween(latitude, longitude, fix.getLatitude(), fix.getLongitude(), metres);
		// The test is inclusive: a fix exactly radius metres away counts as inside.
		return metres[0] <= radius;
	}

	// north to south
	@Override
	public int compareTo(Object o) { return Double.compare(((LocationContext)o).latitude, latitude); }

	/**
	 * The copy goes through serialize and the bundle constructor, so it carries exactly what
	 * serialize writes.
	 */
	@Override
	public ProfileContext duplicateContext() { return new LocationContext(serialize(0)); }
}
