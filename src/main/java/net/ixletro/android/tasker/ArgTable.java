/*
 * Static helpers that split a colon-separated spec and read its fields by position. A field past
 * the end of the spec counts as missing, and the min and max count only when both of the first two
 * fields read as numbers. Editors ask it for bounds, defaults, step and text layout, and for the
 * XML type name of an argument kind.
 */
package net.ixletro.android.tasker;

/**
 * Reads argument spec strings. A number takes "min:max[:default[:step]]" ("" when it has no
 * range, as for a list of options). A text takes "kind[:lines]" ("w:2", "sname"). A trailing
 * ":?" marks an optional argument. A bool spec is "" or "true" (on by default).
 */
final class ArgTable {
    private static final String[] TYPE_NAMES = {"int", "string", "app", "bool", "icon", "bundle", "scene"};

    private ArgTable() {
    }

    /**
     * Field i of the split spec, or null when the spec has fewer fields.
     */
    private static Integer number(String[] parts, int i) {
        return i < parts.length ? AppUtils.parseInteger(parts[i]) : null;
    }

    private static boolean hasRange(String[] parts) {
        return number(parts, 0) != null && number(parts, 1) != null;
    }

    /**
     * Integer.MIN_VALUE when the spec has no range.
     */
    static int getMin(String spec) {
        String[] parts = spec.split(":");
        return hasRange(parts) ? number(parts, 0) : Integer.MIN_VALUE;
    }

    /**
     * Integer.MAX_VALUE when the spec has no range; ranges up to 1000 are small enough for a
     * slider.
     */
    static int getMax(String spec) {
        String[] parts = spec.split(":");
        return hasRange(parts) ? number(parts, 1) : Integer.MAX_VALUE;
    }

    /**
     * The given default, else the minimum, else 0.
     */
    static int getDefault(String spec) {
        String[] parts = spec.split(":");
        if (!hasRange(parts))
            return 0;
        // For "0:100:50:5" this gives 50; for "0:10" it falls back to the minimum, 0.
        Integer given = number(parts, 2);
        return given != null ? given : number(parts, 0);
    }

    static int getStep(String spec) {
        // Field 3, so "0:100:50:5" steps by 5; no fourth field means a step of 1.
        Integer step = number(spec.split(":"), 3);
        return step != null ? step : 1;
    }

    /**
     * The kind of a text argument ("w", "sname"); a number spec gives its first field.
     */
    static String getName(String spec) {
        return spec.split(":")[0];
    }

    /**
     * The line count of a text argument, 1 when none is given.
     */
    static int getLines(String spec) {
        // For "w:2" field 1 gives 2 lines; "w" alone, or a count of 0 or less, gives 1.
        Integer lines = number(spec.split(":"), 1);
        return lines != null && lines > 0 ? lines : 1;
    }

    static boolean isOptional(String spec) {
        return spec.endsWith(":?");
    }

    /**
     * The data type written for an argument kind in the definitions XML.
     */
    static String getTypeName(int kind) {
        // Kinds outside 0 to 6 read as "unknown".
        return kind >= 0 && kind < TYPE_NAMES.length ? TYPE_NAMES[kind] : "unknown";
    }
}
