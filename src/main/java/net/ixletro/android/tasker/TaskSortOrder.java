/*
 * Task list orders; the widget configure screen asks for Alpha.
 */
package net.ixletro.android.tasker;

// task list orders; menus list them by ordinal
public enum TaskSortOrder
{
	User,
	Alpha
}
