/*
 * Holds one element kind's argument table, flattened at construction from a varargs array into
 * parallel per-argument arrays. Three operations use these arrays and must agree on order.
 * initArgs fills a new list with defaults, readArg appends one argument restored from a bundle (or
 * a default), and writeArgs saves the list by index. Each argument's type code picks the Arg class
 * that all three create.
 */
package net.ixletro.android.tasker;

import java.util.List;

/**
 * The argument table of one element kind. The constructor takes the number of values per
 * argument (4), then per argument: type code (0 int, 1 text, 3 bool, 4 attribute, 6 scene), label
 * text id, spec (as ArgTable reads it) and default Visibility ordinal.
 */
public final class ElementDefaults
{
    private final int[] types;
    private final int[] labelIds;
    private final String[] specs;
    private final int[] visibilities;

    public ElementDefaults(Object... table)
    {
        // The first entry gives the stride, and the loop reads four values per argument, so the
        // stride must be at least 4. With 9 entries and stride 4, n is 2 and the arguments start
        // at indexes 1 and 5.
        int stride = (Integer) table[0];
        // Integer division drops any incomplete trailing group of entries.
        int n = (table.length - 1) / stride;
        types = new int[n];
        labelIds = new int[n];
        specs = new String[n];
        visibilities = new int[n];
        for (int i = 0; i < n; i++)
        {
            int at = 1 + i * stride;
            types[i] = (Integer) table[at];
            labelIds[i] = (Integer) table[at + 1];
            specs[i] = (String) table[at + 2];
            visibilities[i] = (Integer) table[at + 3];
        }
    }

    public final int count()
    {
        return types.length;
    }

    public final int getType(int i)
    {
        return types[i];
    }

    public final int getLabelId(int i)
    {
        return labelIds[i];
    }

    public final int getHelpRes(int i)
    {
        // the tables carry no help texts
        return -1;
    }

    public final String getSpec(int i)
    {
        return specs[i];
    }

    /**
     * The stored int is an ordinal into Visibility.values(), so reordering that enum changes every
     * table's defaults. An out-of-range ordinal throws.
     */
    public final Visibility getDefaultVisibility(int i)
    {
        return Visibility.values()[visibilities[i]];
    }

    /**
     * An int arg with an empty spec starts unset.
     */
    private Object newArg(int i)
    {
        switch (types[i])
        {
            // For type 0, the spec supplies the starting value through ArgTable.getDefault. Codes
            // 2 and 5 are not handled here and throw, like any other unlisted code.
            case 0: return specs[i].length() == 0 ? new Argument() : new Argument(ArgTable.getDefault(specs[i]));
            case 1: return new TextArg();
            case 3: return new BoolArg(null);
            case 4: return new Attribute();
            case 6: return new SceneArg();
            default: throw new IllegalArgumentException("arg type " + types[i]);
        }
    }

    public final void initArgs(List args)
    {
        // Arguments are appended in table order, so list index i matches table row i as readArg
        // and writeArgs use it.
        for (int i = 0; i < types.length; i++)
            args.add(newArg(i));
    }

    /**
     * Appends arg i, read from b; a missing bundle gives the default.
     */
    public final void readArg(int i, AttributeBundle b, List args)
    {
        // A null bundle stands for an argument absent from stored data. Called in order for each
        // i, this still yields a full list with one entry per table row.
        if (b == null)
            args.add(newArg(i));
        else
        {
            switch (types[i])
            {
                case 0: args.add(new Argument(b)); break;
                case 1: args.add(new TextArg(b, false)); break;
                case 3: args.add(new BoolArg(b)); break;
                case 4: args.add(new Attribute(b)); break;
                case 6: args.add(new SceneArg(b)); break;
                default: throw new IllegalArgumentException("arg type " + types[i]);
            }
        }
    }

    /**
     * Under the keys readArg's callers read: indexedKey("arg", i).
     */
    public final void writeArgs(AttributeBundle b, List args, int flags)
    {
        // Iterates over the table's count, not the list size, so the list must hold at least
        // count() Arg entries. flags pass through unchanged to each argument's toBundle.
        for (int i = 0; i < types.length; i++)
            b.putBundle(AttributeBundle.indexedKey("arg", i), ((Arg) args.get(i)).toBundle(flags));
    }
}
