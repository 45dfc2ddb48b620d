/*
 * Small static helpers for building views from the current theme and screen. They convert dp to
 * pixels, read drawables, colours and the light-theme flag from the theme, judge whether a colour
 * is dark, apply the user's list text size, and pick a theme-specific drawable name. Each method
 * reads its inputs fresh from the Context or the preferences, so there is no shared state and no
 * call order to keep.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Values that come from the current theme and the screen.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Delegates to AppUtils, so both return the same pixel count.
     */
    static int dpToPx(int dp) {
        return AppUtils.dpToPx(dp);
    }

    // the resource id that a theme attribute points at, 0 when the theme does not set it
    static int resolveAttr(Context context, int attr) {
        return ThemeUtil.getAttrResource(context, attr);
    }

    /**
     * Returns null when the attribute resolves to no resource id, instead of passing 0 to
     * getDrawable.
     */
    static Drawable getAttrDrawable(Context context, int attr) {
        int id = resolveAttr(context, attr);
        return id == 0 ? null : context.getDrawable(id);
    }

    /**
     * A colour given as a resource reference is loaded through getColor. A literal colour in the
     * theme comes back in value.data with resourceId 0.
     */
    static int getAttrColour(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /**
     * Weighted brightness whose weights sum to 1000, compared with 128 × 1000. Pure red gives 255
     * × 299 = 76245, below 128000, so it counts as dark. White gives 255000 and counts as light.
     */
    static boolean isDarkColour(int colour) {
        return Color.red(colour) * 299 + Color.green(colour) * 587 + Color.blue(colour) * 114 < 128000;
    }

    /**
     * False when the theme lacks the attribute, because resolveAttribute then returns false.
     */
    static boolean isLightTheme(Context context) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true) && value.data != 0;
    }

    // the width of the handle that a row shows while the list can be reordered
    static int getDragMarginSize(Context context) {
        return dpToPx(24);
    }

    // the list text size that the user set (in sp), 0 keeps the theme's
    static void applyTextPrefs(SharedPreferences prefs, TextView view) {
        // Zero and negative stored values are both ignored; only a positive size is applied.
        int size = prefs.getInt("lts", 0);
        if (size > 0)
            view.setTextSize(size);
    }

    // the theme's variant of an icon name ("<name>_light" in a light theme), else the name
    static String resolveThemeString(Context context, String name) {
        // In a dark theme the "_dark" variant is tried the same way. A variant with no drawable
        // resource (identifier 0) falls back to the bare name: "play" in a light theme becomes
        // "play_light" only if that drawable exists.
        String themed = name + (isLightTheme(context) ? "_light" : "_dark");
        return context.getResources().getIdentifier(themed, "drawable", context.getPackageName()) == 0 ? name : themed;
    }
}
