/*
 * Casts both objects to ProfileTask and compares their names with compareToIgnoreCase. Any other
 * type throws ClassCastException.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Orders named tasks (ProfileTask) by name, ignoring case.
 */
final class TaskNameComparator implements Comparator
{
	TaskNameComparator(SceneManager data)
	{
	}

	@Override
	public final int compare(Object obj1, Object obj2)
	{
		return ((ProfileTask)obj1).getName().compareToIgnoreCase(((ProfileTask)obj2).getName());
	}
}
