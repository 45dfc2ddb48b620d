/*
 * Evaluates one If condition from texts that are already expanded. Pattern, regex and set tests
 * are settled first. Every other operator compares both sides as decimal numbers, and falls back
 * to plain text only for not-equals.
 */
package net.ixletro.android.tasker;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The operators of an action's If condition, by their position in text array 84 (0 = none):
 * 1 matches, 2 doesn't match (Wildcards patterns), 3 matches regex, 4 doesn't match regex,
 * 5 less than, 6 greater than, 7 equals, 8 not equals (as numbers), 9 is set, 10 isn't set.
 */
final class ConditionOps
{
    private ConditionOps()
    {
    }

    /** Whether the operator takes no right side. */
    static boolean isUnary(int op)
    {
        return op == 9 || op == 10;
    }

    // lhs and rhs are expanded already; set tells whether the left side's variable has a value
    static boolean test(int op, String lhs, String rhs, boolean set)
    {
        switch (op)
        {
        // The pattern comes first: the right side is the pattern and the left side is the text
        // being tested.
        case 1: return Wildcards.matches(rhs, lhs);
        case 2: return !Wildcards.matches(rhs, lhs);
        // As for wildcards, the right side is the regex and the left side is searched.
        case 3: return findRegex(rhs, lhs);
        case 4: return !findRegex(rhs, lhs);
        case 9: return set;
        case 10: return !set;
        default:
            break;
        }
        // Both sides are trimmed and parsed as doubles, so "010" equals "10" and " 2.50" equals
        // "2.5" under operator 7.
        final Double l = toNumber(lhs);
        final Double r = toNumber(rhs);
        if (l == null || r == null)
            return op == 8 && !lhs.equals(rhs);
        // Double.compareTo orders -0.0 below 0.0 and treats NaN as equal to itself, so "NaN" 7
        // "NaN" is true.
        final int c = l.compareTo(r);
        switch (op)
        {
        case 5: return c < 0;
        case 6: return c > 0;
        case 7: return c == 0;
        case 8: return c != 0;
        default:
            Log.warn("ConditionOps", "unknown operator " + op);
            return true;
        }
    }

    private static boolean findRegex(String regex, String s)
    {
        try
        {
            // find matches anywhere in the text, so regex "b" holds for "abc". Anchors are needed
            // to match the whole text.
            return Pattern.compile(regex).matcher(s).find();
        }
        catch (PatternSyntaxException e)
        {
            Log.warn("ConditionOps", "bad regex " + regex);
            // A bad pattern counts as no match, so operator 4 is true for it.
            return false;
        }
    }

    private static Double toNumber(String s)
    {
        try
        {
            return Double.valueOf(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
