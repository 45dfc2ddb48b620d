/*
 * Sorts a list of category codes by their displayed labels, with up to two chosen codes always
 * placed last.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Orders the category lists of the action, event and state tables for display.
 */
final class CategoryRegistry {
    private CategoryRegistry() {
    }

    /**
     * Sorts the Integer category codes in place by their label (labelIds: code to text id),
     * ignoring case, then moves lastButOne and last, where present, to the end in that order.
     */
    static void sortCategories(final Context c, int lastButOne, int last, List codes, final Map labelIds) {
        // The comparator looks up both labels on every comparison, so a code that is missing from
        // labelIds makes the unboxing throw NullPointerException.
        Collections.sort(codes, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return label(a).compareToIgnoreCase(label(b));
            }

            private String label(Object code) {
                return Strings.get(c, ((Integer) labelIds.get(code)).intValue());
            }
        });
        // Example: codes 5, 2 and 9 labelled "Zoom", "apps" and "Misc" sort to 2, 9, 5. With
        // lastButOne 2 and last 9, removing and appending 2 gives 9, 5, 2, and then 9 gives 5, 2,
        // 9.
        for (int code : new int[]{lastButOne, last}) {
            // Integer.valueOf makes this List.remove(Object), which removes by value. A plain int
            // would call remove(int) and remove by index instead.
            if (codes.remove(Integer.valueOf(code)))
                codes.add(Integer.valueOf(code));
        }
    }
}
