/*
 * Two scene orders; their order fixes which menu entry selects which order.
 */
package net.ixletro.android.tasker;

// scene list orders; menus list them by ordinal
public enum SortOrder
{
	User,
	Alpha
}
