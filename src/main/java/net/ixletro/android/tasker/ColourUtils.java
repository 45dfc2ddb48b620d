/*
 * Checks, parses and formats colour texts.
 */
package net.ixletro.android.tasker;

import android.graphics.Color;

/**
 * Colour texts as elements and actions store them: #RRGGBB or #AARRGGBB.
 */
final class ColourUtils
{
    private ColourUtils()
    {
    }

    public static boolean isValid(String text)
    {
        // Exactly six or eight hex digits after '#', in either case. "#FFF" and "FF0000" are
        // refused.
        return text != null && text.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }

    /**
     * An invalid text gives opaque black.
     */
    public static int parse(String text)
    {
        // Six digits parse as fully opaque, so "#FF0000" gives 0xFFFF0000.
        return isValid(text) ? Color.parseColor(text) : Color.BLACK;
    }

    public static String toText(int colour)
    {
        // All 32 bits always become eight upper-case digits with alpha first, so opaque red prints
        // "#FFFF0000".
        return String.format("#%08X", colour);
    }
}
