/*
 * Sorts by case-insensitive order, and breaks ties case-sensitively, so "apple" and "Apple" still
 * get a fixed order. "Apple" comes first because 'A' sorts below 'a'.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Orders variable names for the pickers: alphabetically without regard to case, then by case.
 */
final class VarNameComparator
    implements Comparator<String>
{
    @Override
    public final int compare(String a, String b)
    {
        final int result = a.compareToIgnoreCase(b);
        return result != 0 ? result : a.compareTo(b);
    }
}
