/*
 * Orders Profile objects by creation date, oldest first; Long.compare avoids the overflow that
 * subtracting two longs could give.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Orders profiles oldest first.
 */
final class CreationComparator implements Comparator
{
	CreationComparator(SceneManager data)
	{
	}

	@Override
	public final int compare(Object obj1, Object obj2)
	{
		return Long.compare(((Profile)obj1).getCreationDate(), ((Profile)obj2).getCreationDate());
	}
}
