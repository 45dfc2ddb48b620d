/*
 * Four border steps, None to Thick; Thick, ordinal 3, gives 9 units and None gives 0.
 */
package net.ixletro.android.tasker;

/**
 * A shape's padding (arg 1 of RECT and OVAL), stored by ordinal.
 */
public enum PaddingWidth
{
    None, Thin, Medium, Thick;

    /**
     * The border it draws, in units, 3 a step.
     */
    public final int getUnits()
    {
        return ordinal() * 3;
    }

    public static String[] getNames()
    {
        return Utils.names(PaddingWidth.values());
    }
}
