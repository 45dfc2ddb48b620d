/*
 * Keeps one flag per tip in the state preferences, under "tip." followed by the text number.
 * maybeShow sets the flag before showing the hint, so a tip appears at most once.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * One-time tips, remembered by text number in the state preferences.
 */
final class TipDisplay {
    private TipDisplay() {
    }

    static boolean wasShown(Context context, int id) {
        return AppUtils.getStatePrefs(context).getBoolean("tip." + id, false);
    }

    static void markShown(Context context, int id) {
        AppUtils.getStatePrefs(context).edit().putBoolean("tip." + id, true).apply();
    }

    // true when the tip is shown now, false when it was shown before
    static boolean maybeShow(Context context, int id) {
        if (wasShown(context, id))
            return false;
        // apply writes the flag in the background. The hint is shown after the flag is queued, not
        // after it reaches storage.
        markShown(context, id);
        HintDialogs.showHint(context, id);
        return true;
    }
}
