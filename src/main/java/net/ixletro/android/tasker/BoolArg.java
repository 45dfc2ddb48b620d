/*
 * A yes/no value or spinner index, kept with a flag saying whether it was ever set; "val" is
 * stored only when set.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * A yes/no argument. As a spinner it holds the chosen entry's index; 1 is on.
 */
public class BoolArg extends BaseArg
{
	private int index;
	private boolean set;

	// b is null for a new, unset argument
	public BoolArg(AttributeBundle b)
	{
		super(b, getTypeName(), 1);
		// A bundle without "val" leaves the argument unset, so getValue is false and the display
		// text is empty.
		if (b != null && b.has("val"))
			setIndex(b.getInt("val"));
	}

	public static String getTypeName() { return "Bool"; }

	public final boolean isSet() { return set; }
	/**
	 * Only index 1 counts as true; a spinner index of 2 or more reads false.
	 */
	public final boolean getValue() { return index == 1; }
	public final void setOn(boolean on) { setIndex(on ? 1 : 0); }
	public final int getIndex() { return index; }
	/**
	 * Any index, 0 included, marks the argument set.
	 */
	public final void setIndex(int i) { index = i; set = true; }

	@Override
	public final String getText() { return String.valueOf(getValue()); }

	public final String getDisplayText(Resources r)
	{
		return set ? Strings.get(r, getValue() ? R.string.word_on : R.string.word_off) : "";
	}

	@Override
	public final AttributeBundle toBundle(int flags)
	{
		final AttributeBundle b = new AttributeBundle(getTypeName(), 1);
		writeBase(b);
		if (set)
			b.putInt("val", index);
		return b;
	}
}
