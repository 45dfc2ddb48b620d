/*
 * Sorts profiles alphabetically, ignoring case, by a title that is the profile's name, else its
 * first context's description, else its label.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.Comparator;

/**
 * Orders profiles by name, ignoring case; a profile without a name goes by the description of
 * its first context.
 */
final class ProfileComparator implements Comparator
{
	private final Resources res;

	ProfileComparator(SceneManager data, Resources res)
	{
		this.res = res;
	}

	private String title(Profile p)
	{
		return p.hasName() ? p.getName() : p.getSlotCount() > 0 ? p.getContextAt(0).getDescription(res) : p.getLabel();
	}

	@Override
	public final int compare(Object obj1, Object obj2)
	{
		// Both arguments are cast to Profile, so any other object throws ClassCastException; the
		// titles are worked out again on every comparison.
		return title((Profile)obj1).compareToIgnoreCase(title((Profile)obj2));
	}
}
