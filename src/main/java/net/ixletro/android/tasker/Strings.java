/*
 * Turns text and array ids into strings. Each lookup first asks isResourceId whether the id's top
 * byte marks a real resource. If it does, the lookup goes to Resources; if not, it builds a "#"
 * placeholder from the id and any arguments. The many thin wrappers all funnel into get or
 * getStringArray, so a change to those two changes every caller.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;

/**
 * The text lookup. Ids are either the app's own text numbers, whose texts are hidden and come
 * back as a neutral placeholder ("#1017", "#1680(a, b)", array entries "#84[0]"), or real
 * resource ids (R.string.x, R.array.x), which give the resource's own text.
 */
final class Strings {
    // Hidden arrays are indexed by a stored choice; their callers bound the count only here.
    private static final int DEFAULT_ARRAY_SIZE = 10;

    private Strings() {
    }

    // a negative id, as a label that the code doesn't name, is none
    static boolean isResourceId(int id) {
        // The arithmetic shift keeps only the top byte. For example 0x7f010001 >> 24 is 127, so it
        // is a resource, while 1017 >> 24 is 0, so it is hidden.
        return (id >> 24) > 0;
    }

    static String get(Resources res, int id, Object... args) {
        if (isResourceId(id))
            return args.length == 0 ? res.getString(id) : res.getString(id, args);
        // From here on res is never read, so a null Resources still works for hidden ids; get(int,
        // String) relies on that.
        StringBuilder sb = new StringBuilder("#").append(id);
        if (args.length > 0) {
            sb.append('(');
            for (int i = 0; i < args.length; i++)
                sb.append(i == 0 ? "" : ", ").append(args[i]);
            sb.append(')');
        }
        return sb.toString();
    }

    static String[] getStringArray(Resources res, int arrayId) {
        if (isResourceId(arrayId))
            return res.getStringArray(arrayId);
        // The placeholder array's length comes from arraySize, so callers that index it by a
        // stored choice must stay within that count.
        String[] entries = new String[arraySize(arrayId)];
        for (int i = 0; i < entries.length; i++)
            entries[i] = "#" + arrayId + "[" + i + "]";
        return entries;
    }

    static String[] getAll(Resources res, int[] ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            texts[i] = get(res, ids[i]);
        return texts;
    }

    /**
     * Unlisted ids get DEFAULT_ARRAY_SIZE entries. A new hidden array indexed past 9 needs its own
     * case here.
     */
    private static int arraySize(int arrayId) {
        switch (arrayId) {
            case 18: // ringtone types: AppArg.ringtoneType maps positions 0-2
                return 3;
            case 27: // EditTextElement attribute 6 indexes InputType
                return InputType.values().length;
            case 54: // %CELLSRV: ServiceState -1 (none yet) to 3, offset by one
                return 5;
            case 84: // condition operators: none, then ConditionOps' ten
                return 11;
            case 74: // one long name per built-in variable
                return Variables.VAR_NAMES.length;
            default:
                return DEFAULT_ARRAY_SIZE;
        }
    }

    // The other forms the callers use.

    static String get(Context c, int id, Object... args) {
        return get(c.getResources(), id, args);
    }

    /** No context to look a resource up: a resource id gives the fallback. */
    static String get(int id, String fallback) {
        // The placeholder path is the only one reached here, and it never reads Resources, which
        // is why null can be passed.
        return isResourceId(id) ? fallback : get((Resources) null, id);
    }

    static String getString(Context c, int id, Object... args) {
        return get(c.getResources(), id, args);
    }

    static String getString(Resources res, int id, Object... args) {
        return get(res, id, args);
    }

    static String getContextString(Context c, int id, Object... args) {
        return get(c.getResources(), id, args);
    }

    static String format(Context c, int id, Object... args) {
        return get(c.getResources(), id, args);
    }

    static String[] getStrings(Resources res, int[] ids) {
        return getAll(res, ids);
    }

    static String[] getArray(Context c, int arrayId) {
        return getStringArray(c.getResources(), arrayId);
    }

    static String[] getArray(Resources res, int arrayId) {
        return getStringArray(res, arrayId);
    }

    static String[] getStringArray(Context c, int arrayId) {
        return getStringArray(c.getResources(), arrayId);
    }

    static String[] getStringArrayFromResources(Resources res, int arrayId) {
        return getStringArray(res, arrayId);
    }
}
