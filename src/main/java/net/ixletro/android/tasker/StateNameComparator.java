/*
 * Orders boxed state codes by their StateRegistry display names, ignoring case. Built-in names
 * must be loaded first, because the lookup reads the loaded name array.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class StateNameComparator implements Comparator {
	// compare state names
	@Override
	public final int compare(final Object o1, final Object o2) {
		final Integer stateCode1 = (Integer) o1;
		final Integer stateCode2 = (Integer) o2;

		final String s1 = StateRegistry
				.getStateName(stateCode1.intValue());
		final String s2 = StateRegistry
				.getStateName(stateCode2.intValue());

		return (s1.compareToIgnoreCase(s2));
	}
}
