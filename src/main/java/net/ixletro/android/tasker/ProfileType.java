/*
 * A renamed constant no longer matches stored names, and inserting one shifts the ordinal of every
 * later entry in the menus.
 */
package net.ixletro.android.tasker;

/**
 * Profile list orders, stored by name and picked from menus by ordinal. The context orders list
 * profiles by their first context type; the Enabled and Active forms put those profiles first.
 */
public enum ProfileType
{
	User,
	Alpha,
	EnabledAlpha,
	ActiveAlpha,
	Creation,
	Context,
	EnabledContext,
	ActiveContext
}
