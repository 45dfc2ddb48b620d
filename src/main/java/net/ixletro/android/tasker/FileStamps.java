/*
 * Formats a Calendar's fields into zero-padded text with Locale.ROOT, so the output does not vary
 * with the device locale.
 */
package net.ixletro.android.tasker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Dates and times as fixed-width stamps for file names: yyyyMMdd and HH.mm.ss.
 */
final class FileStamps
{
	private FileStamps()
	{
	}

	static Calendar toCalendar(long millis)
	{
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	static String formatDate(Calendar c)
	{
		// Calendar.MONTH counts from 0, hence the +1: January prints as 01.
		return String.format(Locale.ROOT, "%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	static String formatTime(Calendar c, boolean withSeconds)
	{
		final String hm = String.format(Locale.ROOT, "%02d.%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		// Uses the 24-hour field: 9:07:03 in the evening gives "21.07" or "21.07.03".
		return withSeconds ? hm + String.format(Locale.ROOT, ".%02d", c.get(Calendar.SECOND)) : hm;
	}
}
