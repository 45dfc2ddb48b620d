package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A state context (types 4 to 6): a state code from StateRegistry (1000 and up are plugin
 * conditions) with arguments in the kinds its StateInfo gives.
 */
public class StateContext extends ProfileContext implements ArgList
{
	private final int code;
	private final List args = new ArrayList(); // BaseArg

	public StateContext(int type, AttributeBundle b)
	{
		super(type);
		b.verify("State", 1);
		code = b.getInt("code");
		final StateInfo info = StateRegistry.getStateInfo(code);
		for (int i = 0; i < info.getArgCount(); i++)
			args.add(BaseArg.fromBundle(info.getArgKind(i), b.getBundle(AttributeBundle.indexedKey("arg", i))));
		restoreFrom(b);
	}

	@Override
	public final AttributeBundle serialize(int flags)
	{
		final AttributeBundle b = new AttributeBundle("State", 1);
		b.putInt("code", code);
		for (int i = 0; i < args.size(); i++)
			b.putBundle(AttributeBundle.indexedKey("arg", i), ((BaseArg)args.get(i)).toBundle(flags));
		saveTo(b);
		return b;
	}

	public final int getStateId() { return code; }

	@Override
	public final int getArgCount() { return args.size(); }

	@Override
	public final int getArgType(int idx) { return StateRegistry.getStateInfo(code).getArgKind(idx); }

	@Override
	public final TextArg getTextArg(int idx) { return (TextArg)args.get(idx); }

	@Override
	public final Argument getArgument(int idx) { return (Argument)args.get(idx); }

	@Override
	public final Attribute getAttribute(int idx) { return (Attribute)args.get(idx); }

	// Unset falls back to the state's default for the argument
	@Override
	public final Visibility getVisibility(int idx)
	{
		final Visibility v = ((BaseArg)args.get(idx)).getVisibilitySetting();
		return v == Visibility.Unset ? StateRegistry.getOptionValue(code, idx) : v;
	}

	@Override
	public final void setArgValue(int idx, String value) { getTextArg(idx).setValue(value); }

	// the state's name, then the arguments that are set
	@Override
	public final String getDescription(Resources res)
	{
		final String name = String.valueOf(StateRegistry.getStateName(code));
		final StringBuilder sb = new StringBuilder(name);
		for (int i = 0; i < args.size(); i++) {
			final String t = ((BaseArg)args.get(i)).getText();
			if (t.length() > 0)
				sb.append(sb.length() == name.length() ? " " : ", ").append(t);
		}
		return sb.toString();
	}

	@Override
	public int compareTo(Object o) { return code - ((StateContext)o).code; }

	@Override
	public ProfileContext duplicateContext() { return new StateContext(getType(), serialize(0)); }
}
