/*
 * Sets a view's background drawable, and sets an image view's alpha from a 0-255 value converted
 * by AppUtils.toAlpha.
 */
package net.ixletro.android.tasker;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

final class ViewUtils {
    private ViewUtils() {
    }

    static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /** alpha 0-255 */
    static void applyAlpha(ImageView view, int alpha) {
        view.setAlpha(AppUtils.toAlpha(alpha));
    }
}
