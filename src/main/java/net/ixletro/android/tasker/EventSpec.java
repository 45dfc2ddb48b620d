/*
 * Describes one event kind on top of FeatureSpec, adding the intent action and data scheme it
 * listens for plus hidden and priority flags. The argument table, four values per argument, goes
 * to FeatureSpec, whose getArgKind picks each Arg class. Kind 0 gives an Argument with value 0,
 * kind 1 an empty TextArg, and any other kind an AppArg. initArgs, restoreArg and saveArgs share
 * that order, so list index i is table argument i.
 */
package net.ixletro.android.tasker;

import java.util.List;

/**
 * An event: code, name text, category, help name, the intent action and data scheme it is heard
 * by, two flags, then four values per argument (kind 0 int, 1 text, 2 app; name text; data type;
 * privacy).
 */
final class EventSpec extends FeatureSpec {
    private final String action;
    private final String scheme;
    private final boolean hidden;
    private final boolean priority;

    EventSpec(int code, int nameId, int category, String name, String action, String scheme,
              boolean hidden, boolean priority, Object... args) {
        // 4 is the number of values per argument in args, as FeatureSpec reads it.
        super(code, nameId, category, name, 4, args);
        this.action = action;
        this.scheme = scheme;
        this.hidden = hidden;
        this.priority = priority;
    }

    public String getAction() {
        return action;
    }

    public String getScheme() {
        return scheme;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isPriority() {
        return priority;
    }

    /**
     * Any kind other than 0 or 1 falls through to AppArg, so there is no error case.
     */
    private Object newArg(int i) {
        switch (getArgKind(i)) {
            case 0: return new Argument(0);
            case 1: return new TextArg("");
            default: return new AppArg();
        }
    }

    public void initArgs(List args) {
        for (int i = 0; i < getArgCount(); i++)
            args.add(newArg(i));
    }

    /**
     * Appends argument i read from b; a missing bundle gives the default.
     */
    public void restoreArg(int i, AttributeBundle b, List args) {
        if (b == null)
            args.add(newArg(i));
        else
            switch (getArgKind(i)) {
                case 0: args.add(new Argument(b)); break;
                case 1: args.add(new TextArg(b, false)); break;
                default: args.add(new AppArg(b)); break;
            }
    }

    /**
     * Under the keys TaskEvent reads back: "arg" numbered from 0.
     */
    public void saveArgs(AttributeBundle b, List args, int version) {
        // Writes one key per list entry, following args.size() rather than getArgCount().
        for (int i = 0; i < args.size(); i++)
            b.putBundle(AttributeBundle.indexedKey("arg", i), ((Arg) args.get(i)).toBundle(version));
    }
}
