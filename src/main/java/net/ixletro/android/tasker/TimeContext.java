/*
 * Stores a profile's time-of-day window as two minute counts. It saves them under "from" and "to"
 * in a Time bundle of version 1, shows them as hh:mm - hh:mm, and tests a Calendar's hour and
 * minute against them, wrapping past midnight when from is later than to.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.Calendar;
import java.util.Locale;

/**
 * The time context (type 1): from one time of day to another, in minutes after midnight.
 */
public class TimeContext extends ProfileContext
{
	private int fromMinute;
	private int toMinute;

	public TimeContext(AttributeBundle b)
	{
		super(1);
		b.verify("Time", 1);
		fromMinute = b.getInt("from");
		toMinute = b.getInt("to");
		// The shared context fields are read after this kind's own keys, matching the order saveTo
		// follows in serialize.
		restoreFrom(b);
	}

	@Override
	public final AttributeBundle serialize(int flags)
	{
		final AttributeBundle b = new AttributeBundle("Time", 1);
		b.putInt("from", fromMinute);
		b.putInt("to", toMinute);
		saveTo(b);
		return b;
	}

	@Override
	public final String getDescription(Resources res)
	{
		// Example: from 1350 and to 450 show as 22:30 - 07:30, since 1350/60 is 22 remainder 30
		// and 450/60 is 7 remainder 30.
		return String.format(Locale.ROOT, "%02d:%02d - %02d:%02d", fromMinute / 60, fromMinute % 60, toMinute / 60, toMinute % 60);
	}

	// from and to both count; a span past midnight (from after to) goes on into the next day
	final boolean contains(Calendar now)
	{
		final int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// With from 1350 and to 450, 23:00 gives m = 1380, which passes m >= from. Noon gives 720,
		// which fails both tests. When from equals to, only that one minute matches.
		return fromMinute <= toMinute ? m >= fromMinute && m <= toMinute : m >= fromMinute || m <= toMinute;
	}

	// by start time
	@Override
	public int compareTo(Object o) { return fromMinute - ((TimeContext)o).fromMinute; }

	@Override
	public ProfileContext duplicateContext() { return new TimeContext(serialize(0)); }
}
