/*
 * Holds a picked app as package, activity and label. It is read from and written to an
 * AttributeBundle under the keys pkg, cls and label, and toBundle writes exactly what the bundle
 * constructor reads back.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * An application argument: package, activity (may be empty) and the label shown for them.
 */
public class AppArg extends BaseArg
{
	private String packageName = "";
	private String className = "";
	private String label = "";

	public AppArg() { }

	public AppArg(String packageName, String className, String label) { setApp(packageName, className, label); }

	public AppArg(AttributeBundle b)
	{
		super(b, getTypeName(), 1);
		if (b != null)
			setApp(b.getString("pkg"), b.getString("cls"), b.getString("label"));
	}

	public static String getTypeName() { return "App"; }

	public final void setApp(String packageName, String className, String label)
	{
		// A null part becomes "", so the getters never return null and isSet can simply test
		// length.
		this.packageName = packageName == null ? "" : packageName;
		this.className = className == null ? "" : className;
		this.label = label == null ? "" : label;
	}

	/**
	 * Only the package counts: an empty activity means the app as a whole, and the label plays no
	 * part.
	 */
	public final boolean isSet() { return packageName.length() > 0; }
	public final String getPackageName() { return packageName; }
	public final String getClassName() { return className; }
	public final String getLabel() { return label; }

	@Override
	public final String getText() { return label; }

	// the activity's icon, else the app's; null when neither can be loaded
	public final Drawable getIcon(PackageManager pm)
	{
		// When an activity is set, only its icon is tried; an activity that can't be found gives
		// null, not the app's icon.
		try {
			return className.length() > 0 ? pm.getActivityIcon(new ComponentName(packageName, className))
				: pm.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public final AttributeBundle toBundle(int flags)
	{
		final AttributeBundle b = new AttributeBundle(getTypeName(), 1);
		writeBase(b);
		b.putString("pkg", packageName);
		b.putString("cls", className);
		b.putString("label", label);
		return b;
	}
}
