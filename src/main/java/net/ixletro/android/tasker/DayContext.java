/*
 * Holds a profile's day condition as two bit masks, weekdays and days of the month, read from and
 * written to an AttributeBundle tagged Day. The masks produce the text shown to the user and
 * decide whether a given calendar day matches; duplication round-trips through serialize and the
 * bundle constructor.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The day context (type 2): days of the week (bit d for Calendar day d) and days of the month
 * (bit d for day d).
 */
public class DayContext extends ProfileContext
{
	private int weekDays;
	private int monthDays;

	public DayContext(AttributeBundle b)
	{
		super(2);
		b.verify("Day", 1);
		weekDays = b.getInt("wday", 0);
		monthDays = b.getInt("mday", 0);
		restoreFrom(b);
	}

	@Override
	public final AttributeBundle serialize(int flags)
	{
		final AttributeBundle b = new AttributeBundle("Day", 1);
		// A zero mask is left out, and the constructor reads a missing one back as 0.
		if (weekDays != 0)
			b.putInt("wday", weekDays);
		if (monthDays != 0)
			b.putInt("mday", monthDays);
		saveTo(b);
		return b;
	}

	// the chosen week days' short names, then the month days
	@Override
	public final String getDescription(Resources res)
	{
		final String[] names = DateFormatSymbols.getInstance(res.getConfiguration().getLocales().get(0)).getShortWeekdays();
		final StringBuilder sb = new StringBuilder();
		// DateFormatSymbols puts Sunday at index 1 through Saturday at 7, as Calendar does, so bit
		// d selects names[d]; the empty index 0 is skipped.
		for (int d = 1; d < names.length; d++)
			if ((weekDays & (1 << d)) != 0)
				sb.append(sb.length() > 0 ? ", " : "").append(names[d]);
		for (int d = 1; d <= 31; d++)
			if ((monthDays & (1 << d)) != 0)
				sb.append(sb.length() > 0 ? ", " : "").append(d);
		return sb.toString();
	}

	// today is one of the chosen week days or one of the chosen month days
	final boolean contains(Calendar now)
	{
		// Example: a Monday has DAY_OF_WEEK 2, so it matches when bit 2 (value 4) of weekDays is
		// set.
		return (weekDays & (1 << now.get(Calendar.DAY_OF_WEEK))) != 0 || (monthDays & (1 << now.get(Calendar.DAY_OF_MONTH))) != 0;
	}

	@Override
	public int compareTo(Object o) { return Integer.compare(weekDays, ((DayContext)o).weekDays); }

	@Override
	public ProfileContext duplicateContext() { return new DayContext(serialize(0)); }
}
