package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Orders scenes (OverlayConfig) by name, ignoring case.
 */
final class SceneNameComparator implements Comparator
{
	SceneNameComparator(SceneManager data)
	{
	}

	@Override
	public final int compare(Object obj1, Object obj2)
	{
		return ((OverlayConfig)obj1).getName().compareToIgnoreCase(((OverlayConfig)obj2).getName());
	}
}
