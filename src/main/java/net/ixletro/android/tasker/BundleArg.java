/*
 * Holds an Android Bundle of plugin settings and converts it to and from an AttributeBundle. Each
 * value is stored as a child bundle named after its Java class, with the key under "k" and the
 * value as text under "v". Reading parses the text back according to that class name. isValid
 * checks that every value is one of the six types this round trip handles.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

import java.util.Iterator;

/**
 * The data bundle a plugin's settings screen returns. Only text, number and yes/no values can be
 * stored; isValid says whether the bundle holds nothing else.
 */
public class BundleArg extends BaseArg
{
	private Bundle data;

	public BundleArg() { }

	public BundleArg(AttributeBundle b)
	{
		super(b, getTypeName(), 1);
		// A missing "data" child leaves data null, which hasData and toBundle treat as having no
		// bundle.
		final AttributeBundle d = b == null ? null : b.getBundle("data");
		if (d != null) {
			data = new Bundle();
			for (Iterator it = d.getChildNames().iterator(); it.hasNext(); ) {
				final AttributeBundle v = d.getBundle((String)it.next());
				final String key = v.getString("k"), type = v.getClassName(), s = v.getString("v");
				// The child's class name picks the parser, and anything else, String included, is
				// kept as text. A stored value that no longer parses, such as "abc" under Integer,
				// throws NumberFormatException.
				if (type.equals("Integer")) data.putInt(key, Integer.parseInt(s));
				else if (type.equals("Long")) data.putLong(key, Long.parseLong(s));
				else if (type.equals("Boolean")) data.putBoolean(key, Boolean.parseBoolean(s));
				else if (type.equals("Double")) data.putDouble(key, Double.parseDouble(s));
				else if (type.equals("Float")) data.putFloat(key, Float.parseFloat(s));
				else data.putString(key, s);
			}
		}
	}

	public static String getTypeName() { return "Bundle"; }

	public final boolean hasData() { return data != null && !data.isEmpty(); }
	public final Bundle getBundle() { return data; }
	public final void setBundle(Bundle b) { data = b; }

	public final boolean isValid()
	{
		if (data != null)
			for (String k : data.keySet()) {
				final Object v = data.get(k);
				// Null values pass; a value such as a nested Bundle or an array makes the whole
				// bundle invalid.
				if (v != null && !(v instanceof String || v instanceof Integer || v instanceof Long
						|| v instanceof Boolean || v instanceof Double || v instanceof Float))
					return false;
			}
		return true;
	}

	@Override
	public final String getText() { return hasData() ? String.valueOf(data.keySet()) : ""; }

	@Override
	public final AttributeBundle toBundle(int flags)
	{
		final AttributeBundle b = new AttributeBundle(getTypeName(), 1);
		writeBase(b);
		if (data != null) {
			final AttributeBundle d = new AttributeBundle("Data", 1);
			int i = 0;
			for (String k : data.keySet()) {
				final Object v = data.get(k);
				// Null values are skipped, so they are gone when the bundle is read back.
				if (v == null) continue;
				final AttributeBundle e = new AttributeBundle(v.getClass().getSimpleName(), 1);
				e.putString("k", k);
				e.putString("v", String.valueOf(v));
				// Children are numbered in keySet order by a running index, so skipped nulls leave
				// no gap.
				d.putBundle(AttributeBundle.indexedKey("e", i++), e);
			}
			b.putBundle("data", d);
		}
		return b;
	}
}
