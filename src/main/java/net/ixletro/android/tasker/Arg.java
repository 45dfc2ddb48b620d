/*
 * Lets a stored argument report its visibility and serialize into a bundle.
 */
package net.ixletro.android.tasker;

/**
 * An argument as stored: its own visibility setting and its bundle form.
 */
public interface Arg
{
	Visibility getVisibilitySetting();
	AttributeBundle toBundle(int flags);
}
