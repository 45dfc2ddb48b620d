/*
 * Raw comparator: compare casts both arguments to Scene, so any other object throws
 * ClassCastException.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Orders scenes (Scene) by name, ignoring case.
 */
final class SceneNameComparator implements Comparator
{
	SceneNameComparator(SceneManager data)
	{
	}

	@Override
	public final int compare(Object obj1, Object obj2)
	{
		return ((Scene)obj1).getName().compareToIgnoreCase(((Scene)obj2).getName());
	}
}
