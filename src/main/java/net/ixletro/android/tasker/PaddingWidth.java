package net.ixletro.android.tasker;

/**
 * A shape's padding (arg 1 of RECT and OVAL), stored by ordinal.
 */
public enum PaddingWidth
{
    None, Thin, Medium, Thick
}
