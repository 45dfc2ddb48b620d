/*
 * Loads the lock and hidden badges from theme attributes and shows one of them on an ImageView.
 * The hidden drawable sits in a static field shared by all callers, replaced each time
 * getLockedIcon runs with that call's context.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * The badge that marks a locked or hidden item. getLockedIcon also loads the hidden icon, which
 * getHiddenIcon then returns, so it must be called first.
 */
final class PrivacyIcons {
    /**
     * null until getLockedIcon has run once.
     */
    private static Drawable hiddenIcon;

    private PrivacyIcons() {
    }

    static Drawable getLockedIcon(Context context) {
        hiddenIcon = DisplayUtils.getAttrDrawable(context, R.attr.iconPrivate);
        return DisplayUtils.getAttrDrawable(context, R.attr.iconLocked);
    }

    static Drawable getHiddenIcon() {
        return hiddenIcon;
    }

    // The lock wins over hidden; with neither the badge is gone.
    static void setIcon(Context context, ImageView view, boolean locked, boolean hidden, Drawable lockedIcon, Drawable hiddenIcon) {
        // The hiddenIcon parameter, not the static field, is what shows here.
        if (locked || hidden) {
            view.setImageDrawable(locked ? lockedIcon : hiddenIcon);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
