/*
 * Base of the profile conditions: subclasses hold their own settings, while the type code, label,
 * shared variable name, slot and invalid flag live here. Subclass constructors and serializers
 * call restoreFrom and saveTo for these shared keys, and fromBundle picks the subclass from the
 * stored type code.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * A condition of a profile. Types: 0 app, 1 time, 2 day, 3 location, 4 to 6 states, 7 event. A
 * context may carry a label, and a variable name under which profiles share it (with its slot).
 */
public abstract class ProfileContext implements Comparable, ElementInterface
{
	private final int type;
	private String label;
	private String varName;
	private int slot;
	private boolean invalid;
	// set by the last check against the device state
	protected boolean matched;

	protected ProfileContext(int type)
	{
		this.type = type;
	}

	public final int getType() { return type; }

	public abstract String getDescription(Resources res);

	public abstract ProfileContext duplicateContext();

	/**
	 * A label of length zero counts as no label, the same as null.
	 */
	public final boolean hasLabel() { return label != null && label.length() > 0; }
	public final String getLabel() { return label; }

	public final boolean isNamed() { return varName != null; }
	public final String getVarName() { return varName; }
	/**
	 * Only the variable name is dropped; the slot keeps its value.
	 */
	final void unname() { varName = null; }

	public final int getSlot() { return slot; }
	public final void setSlot(int s) { slot = s; }

	public final boolean isInvalid() { return invalid; }
	public final void setInvalid(boolean b) { invalid = b; }

	public final boolean isActiveContext() { return matched; }

	// the keys every context shares
	protected final void restoreFrom(AttributeBundle b)
	{
		label = b.getString("label");
		varName = b.getString("var");
		slot = b.getInt("slot", 0);
	}

	protected final void saveTo(AttributeBundle b)
	{
		b.putString("label", label);
		b.putString("var", varName);
		// A zero slot is left out, and restoreFrom reads a missing slot as 0, so the value
		// survives the round trip either way.
		if (slot != 0)
			b.putInt("slot", slot);
	}

	// the context of the type stored in b
	static ProfileContext fromBundle(int type, AttributeBundle b)
	{
		switch (type) {
		case 0: return new AppContext(b);
		case 1: return new TimeContext(b);
		case 2: return new DayContext(b);
		case 3: return new LocationContext(b);
		case 7: return new TaskEvent(b);
		// Types 4 to 6, and any code not listed above, become a StateContext that keeps the given
		// type.
		default: return new StateContext(type, b);
		}
	}
}
