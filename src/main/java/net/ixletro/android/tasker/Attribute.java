/*
 * Describes an image source and turns it into a Uri, a Drawable or a scaled Bitmap for display.
 * The source is a drawable resource name, an app component, a file path or URI, or a variable.
 * Each setter clears every source and the tint before storing its own, so after a setter exactly
 * one source is set; the bundle constructor instead takes whatever keys are present. getBitmap
 * resolves a variable to a path, then either decodes the file with downsampling or renders the
 * icon drawable into a bitmap of the requested size.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.util.Set;

/**
 * An icon or image: a named icon resource, an app's icon (package and class), an image file or
 * URI, or a variable that names one of those when it is used. A tint of 0 means none.
 */
public class Attribute extends BaseArg
{
	private String resName;
	private String packageName;
	private String className;
	private String path;
	private String variable;
	private int tint;

	public Attribute() { }

	public Attribute(String iconName) { resName = iconName; }

	public Attribute(Resources r, int resId) { resName = r.getResourceEntryName(resId); }

	public Attribute(AttributeBundle b)
	{
		super(b, getTypeName(), 1);
		if (b != null) {
			resName = b.getString("res");
			packageName = b.getString("pkg");
			className = b.getString("cls");
			path = b.getString("path");
			variable = b.getString("var");
			// A missing tint reads as 0, matching toBundle, which writes it only when non-zero.
			tint = b.getInt("tint", 0);
		}
	}

	public static String getTypeName() { return "Img"; }

	public final void clear()
	{
		resName = packageName = className = path = variable = null;
		tint = 0;
	}

	public final boolean isEmpty() { return resName == null && packageName == null && path == null && variable == null; }

	public final boolean isIconRef() { return resName != null; }
	public final String getIconName() { return resName; }
	public final void setResourceName(String name) { clear(); resName = name; }

	public final boolean isComponent() { return packageName != null; }
	public final String getPackageName() { return packageName; }
	public final String getClassName() { return className; }

	public final void setComponent(String packageName, String className)
	{
		clear();
		this.packageName = packageName;
		this.className = className;
	}

	// an image file, which can also be cropped or viewed
	public final boolean isCroppable() { return path != null; }
	public final String getPath() { return path; }
	public final void setPath(String path) { clear(); this.path = path; }

	public final boolean isVariable() { return variable != null; }
	public final String getVariable() { return variable; }
	public final void setVariable(String name) { clear(); variable = name; }

	public final boolean hasTint() { return tint != 0; }
	public final int getTint() { return tint; }

	@Override
	public final String getText()
	{
		// When several sources are set, the variable wins, then the path, the resource name and
		// the package.
		return variable != null ? variable : path != null ? path : resName != null ? resName
			: packageName != null ? packageName : "";
	}

	public final void collectVariables(Set vars)
	{
		if (variable != null)
			Variables.collectVars(variable, vars, true, true);
	}

	// adds a reference to the app whose icon this shows
	public final void loadIcons(Set refs)
	{
		if (packageName != null)
			refs.add(EntityRef.forPackage(packageName));
	}

	public final Uri getUri(Context c)
	{
		if (path != null)
			return path.contains(":") ? Uri.parse(path) : Uri.fromFile(new File(path));
		if (resName != null)
			return Uri.parse("android.resource://" + c.getPackageName() + "/drawable/" + resName);
		return null;
	}

	public final Drawable getIcon(PackageManager pm)
	{
		return packageName == null ? null : new AppArg(packageName, className, null).getIcon(pm);
	}

	// null when the icon can't be found
	public final Drawable getIcon(Context c)
	{
		if (resName != null) {
			// getIdentifier returns 0 when this app has no drawable by that name.
			final int id = c.getResources().getIdentifier(resName, "drawable", c.getPackageName());
			return id == 0 ? null : c.getResources().getDrawable(id, c.getTheme());
		}
		if (packageName != null)
			return getIcon(c.getPackageManager());
		if (path != null)
			return Drawable.createFromPath(path);
		return null;
	}

	public final Drawable loadDrawable(Context c, int maxWidth, int maxHeight)
	{
		final Bitmap b = getBitmap(c, maxWidth, maxHeight, "loadDrawable");
		return b == null ? null : new BitmapDrawable(c.getResources(), b);
	}

	/**
	 * Files are decoded at the smallest power-of-two reduction that still covers the box; other
	 * icons are drawn at the box size. A variable is resolved first. null when nothing can be
	 * loaded; logTag names the caller in the log.
	 */
	public final Bitmap getBitmap(Context c, int maxWidth, int maxHeight, String logTag)
	{
		final Attribute a;
		if (variable != null) {
			a = new Attribute();
			// The variable's current text is treated as a file path; if it yields nothing, the
			// temporary Attribute is empty and the method returns null.
			a.path = Variables.getVarText(c, variable);
		}
		else
			a = this;
		if (a.path != null) {
			final BitmapFactory.Options o = new BitmapFactory.Options();
			// The first decode only fills in the image's width and height.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(a.path, o);
			o.inJustDecodeBounds = false;
			o.inSampleSize = 1;
			// The sample size doubles while the next halving still covers the box. A 4000x3000
			// file for a 500x500 box gives sample sizes 2 and 4, then stops because 3000/8 is 375,
			// so the file decodes at 1000x750.
			while (o.outWidth / (o.inSampleSize * 2) >= maxWidth && o.outHeight / (o.inSampleSize * 2) >= maxHeight)
				o.inSampleSize *= 2;
			final Bitmap b = BitmapFactory.decodeFile(a.path, o);
			if (b == null)
				Log.warn(logTag, "failed to decode " + a.path);
			return b;
		}
		final Drawable d = a.getIcon(c);
		if (d == null)
			return null;
		final Bitmap b = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
		// The drawable is stretched to fill the whole box, so its aspect ratio is not kept.
		d.setBounds(0, 0, maxWidth, maxHeight);
		d.draw(new Canvas(b));
		return b;
	}

	@Override
	public final AttributeBundle toBundle(int flags)
	{
		final AttributeBundle b = new AttributeBundle(getTypeName(), 1);
		writeBase(b);
		b.putString("res", resName);
		b.putString("pkg", packageName);
		b.putString("cls", className);
		b.putString("path", path);
		b.putString("var", variable);
		if (tint != 0)
			b.putInt("tint", tint);
		return b;
	}
}
