/*
 * Orders event codes, passed as Integer objects, by their EventSpecs labels compared without
 * regard to case, so code lists sort alphabetically by label.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class EventNameComparator implements Comparator
{
	@Override
	public final int compare(Object obj1, Object obj2)
	{
		Integer code1 = (Integer) obj1;
		Integer code2 = (Integer) obj2;
		String name1 = EventSpecs.getEventLabel(code1);
		String name2 = EventSpecs.getEventLabel(code2);
		return name1.compareToIgnoreCase(name2);
	}
}
