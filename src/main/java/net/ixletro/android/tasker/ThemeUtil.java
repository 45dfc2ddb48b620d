/*
 * Looks up the resource a theme attribute points at; resolveAttribute is asked to follow
 * references to the final value.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.util.TypedValue;

final class ThemeUtil {
    private ThemeUtil() {
    }

    /** The resource id that the theme gives the attribute, 0 when it sets none. */
    static int getAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
