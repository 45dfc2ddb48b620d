/*
 * Sorts action codes alphabetically by the titles users see, case ignored, so lists of actions
 * read in title order.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Orders Integer action codes by their titles, ignoring case; the action names must be loaded.
 */
final class ActionComparator implements Comparator {
    @Override
    public final int compare(Object code1, Object code2) {
        // The Comparator is raw, so an argument that isn't an Integer fails here with
        // ClassCastException.
        String name1 = ActionSpecs.getActionTitle((Integer) code1);
        String name2 = ActionSpecs.getActionTitle((Integer) code2);
        return name1.compareToIgnoreCase(name2);
    }
}
