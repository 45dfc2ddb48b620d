/*
 * Unpacks a flat array of argument values into parallel per-argument arrays when a table row is
 * built, then serves them by index. Subclasses pass the group size, four or five values per
 * argument, and every getter reads the arrays filled here.
 */
package net.ixletro.android.tasker;

/**
 * One row of the action, event or state table: code, name text, category, help page name and the
 * arguments, each a group of values: kind (0 int, 1 text, 2 app, 3 bool, 4 icon, 5 plugin
 * bundle), name text, spec (as ArgTable reads it), privacy (1 = private) and, in groups of five, a
 * flag. FeatureFinder lists all three tables through this type.
 */
abstract class FeatureSpec {
    public final int code;
    public final int category;
    private final int nameId;
    private final String name;
    private final int[] kinds;
    private final int[] nameIds;
    private final String[] specs;
    private final int[] privacy;
    private final int[] flags;

    FeatureSpec(int code, int nameId, int category, String name, int groupSize, Object[] args) {
        this.code = code;
        this.nameId = nameId;
        this.category = category;
        this.name = name;
        // Integer division: values after the last complete group are ignored, e.g. nine values in
        // groups of four give two arguments.
        int n = args.length / groupSize;
        kinds = new int[n];
        nameIds = new int[n];
        specs = new String[n];
        privacy = new int[n];
        flags = new int[n];
        for (int i = 0; i < n; i++) {
            int at = i * groupSize;
            kinds[i] = (Integer) args[at];
            // Each value is cast to its expected type, so a value of the wrong type throws
            // ClassCastException while the row is built.
            nameIds[i] = (Integer) args[at + 1];
            specs[i] = (String) args[at + 2];
            privacy[i] = (Integer) args[at + 3];
            // With groups of four the flag stays 0 for every argument.
            if (groupSize > 4)
                flags[i] = (Integer) args[at + 4];
        }
    }

    public final int getNameId() {
        return nameId;
    }

    /**
     * The name its help page is filed under ("flash" for help/ah_flash.html), or null.
     */
    public final String getName() {
        return name;
    }

    public final int getArgCount() {
        return kinds.length;
    }

    public final int getArgKind(int i) {
        return kinds[i];
    }

    public final int getArgNameId(int i) {
        return nameIds[i];
    }

    public final String getArgSpec(int i) {
        return specs[i];
    }

    public final int getArgFlag(int i) {
        return flags[i];
    }

    public final Visibility getVisibility(int i) {
        // Any privacy value other than 1 counts as public.
        return privacy[i] == 1 ? Visibility.Private : Visibility.Public;
    }
}
