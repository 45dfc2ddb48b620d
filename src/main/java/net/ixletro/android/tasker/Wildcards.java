/*
 * Turns a user pattern into a regular expression by quoting the text between stars and joining the
 * pieces with .*. The whole value must match, and case is ignored.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.regex.Pattern;

/**
 * Matching of argument values against the patterns users type: "*" stands for any run of
 * characters, and case is ignored.
 */
final class Wildcards {
    private Wildcards() {
    }

    static boolean matches(String pattern, String s) {
        if (pattern == null || s == null)
            return false;
        // The -1 limit keeps empty pieces, so "a*" splits into "a" and "". That gives a quoted "a"
        // followed by .* and an empty quote, which matches any text starting with a. A pattern
        // without a star is one piece, so it needs an exact match apart from case.
        String[] parts = pattern.split("\\*", -1);
        StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
        for (int i = 1; i < parts.length; i++)
            regex.append(".*").append(Pattern.quote(parts[i]));
        // DOTALL lets a star span line breaks. A null pattern or value returns false before this
        // point.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(s).matches();
    }

    /**
     * The value pattern of the variable-set event (3050), after its variables are expanded. No
     * table of labels for values is known here, so a text stands for itself.
     */
    static String resolveLabel(Resources res, String text) {
        return text;
    }
}
