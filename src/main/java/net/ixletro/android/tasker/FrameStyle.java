/*
 * Two frame styles, Line and ShortSquareDots; no behavior is attached here.
 */
package net.ixletro.android.tasker;

public enum FrameStyle
{
    Line, ShortSquareDots
}
