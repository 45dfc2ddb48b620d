/*
 * Index-based access to an element's arguments: count, type code, typed getters per kind,
 * visibility, and setting a value from text.
 */
package net.ixletro.android.tasker;

/**
 * The arguments of an action, event, state or scene element, by index.
 */
public interface ArgList
{
	int getArgCount();
	int getArgType(int idx);
	TextArg getTextArg(int idx);
	Argument getArgument(int idx);
	Attribute getAttribute(int idx);
	Visibility getVisibility(int idx);
	void setArgValue(int idx, String value);

	// the names most callers use
	default TextArg getStringArg(int idx) { return getTextArg(idx); }
	default Argument getIntArg(int idx) { return getArgument(idx); }
	default Visibility getPrivacyLevel(int idx) { return getVisibility(idx); }
}
