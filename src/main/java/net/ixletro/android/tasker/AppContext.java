/*
 * Stores the package, and optionally the activity, that must be in front. It is serialised as
 * bundle type App version 1, and matches tests a front component against it.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.res.Resources;

/**
 * The app context (type 0): an app, or one activity of it, being in front.
 */
public class AppContext extends ProfileContext
{
	private String packageName = "";
	private String activity = "";

	public AppContext(AttributeBundle b)
	{
		super(0);
		b.verify("App", 1);
		packageName = b.getStringOrDefault("pkg", "");
		activity = b.getStringOrDefault("act", "");
		// restoreFrom and saveTo in serialize handle the rest of the bundle for ProfileContext.
		restoreFrom(b);
	}

	@Override
	public final AttributeBundle serialize(int flags)
	{
		final AttributeBundle b = new AttributeBundle("App", 1);
		b.putString("pkg", packageName);
		// An empty activity is left out of the bundle; the constructor reads a missing act back as
		// "".
		if (activity.length() > 0)
			b.putString("act", activity);
		saveTo(b);
		return b;
	}

	public final String getPackage() { return packageName; }
	public final String getActivity() { return activity; }

	// the app in front is this one (and, when one is given, its activity)
	final boolean matches(ComponentName front)
	{
		// With no activity set, any activity of the package matches: package "a.b" matches a front
		// component a.b/.X, and "c.d" does not.
		return front != null && packageName.equals(front.getPackageName()) && (activity.length() == 0 || activity.equals(front.getClassName()));
	}

	@Override
	public final String getDescription(Resources res) { return activity.length() > 0 ? activity : packageName; }

	@Override
	public int compareTo(Object o) { return packageName.compareTo(((AppContext)o).packageName); }

	/**
	 * Copies by going through serialize and the bundle constructor.
	 */
	@Override
	public ProfileContext duplicateContext() { return new AppContext(serialize(0)); }
}
