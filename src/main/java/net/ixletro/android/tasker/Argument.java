/*
 * Holds an integer argument whose value counts only once set, plus an optional variable name. The
 * text form prefers the variable, then the number, else empty. The bundle form writes "val" only
 * when set and "var" only when present.
 */
package net.ixletro.android.tasker;

/**
 * A number argument: a value, or a variable that gives the value when the action runs.
 */
public class Argument extends BaseArg
{
	private int value;
	private boolean set;
	private String variable;

	public Argument() { }

	public Argument(int v) { setValue(v); }

	public Argument(AttributeBundle b)
	{
		super(b, getTypeName(), 1);
		if (b != null) {
			variable = b.getString("var");
			// A bundle without "val" leaves the argument unset, so writing it back keeps it unset.
			if (b.has("val"))
				setValue(b.getInt("val"));
		}
	}

	public static String getTypeName() { return "Int"; }

	public final boolean hasValue() { return set; }
	public final int getValue() { return value; }
	public final void setValue(int v) { value = v; set = true; }

	public final boolean isVariable() { return variable != null; }
	public final String getVariable() { return variable; }

	// an empty name clears the variable
	public final void setVariable(String name) { variable = (name == null || name.length() == 0) ? null : name; }

	@Override
	public final String getText() { return isVariable() ? variable : set ? String.valueOf(value) : ""; }

	@Override
	public final AttributeBundle toBundle(int flags)
	{
		final AttributeBundle b = new AttributeBundle(getTypeName(), 1);
		writeBase(b);
		if (set)
			b.putInt("val", value);
		b.putString("var", variable);
		return b;
	}
}
