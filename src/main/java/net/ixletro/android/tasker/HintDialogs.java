/*
 * Shows hint messages through MessageDialog, either every time or limited by a counter in the
 * state preferences.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Hints shown as a message; showHintOnce shows one only until it has been shown maxTimes times,
 * counted in the state preferences per kind and text.
 */
final class HintDialogs {
    private HintDialogs() {
    }

    static void showHint(Context context, int textId) {
        MessageDialog.show(context, 0, textId);
    }

    /** true when the hint was shown. */
    static boolean showHintOnce(Context context, int kind, int textId, int maxTimes) {
        SharedPreferences prefs = AppUtils.getStatePrefs(context);
        // One counter per kind and text, e.g. kind 2 with text 5 uses key "hint2.5".
        String key = "hint" + kind + "." + textId;
        int shown = prefs.getInt(key, 0);
        if (shown >= maxTimes)
            return false;
        // The raised count is stored with commit before the dialog opens.
        prefs.edit().putInt(key, shown + 1).commit();
        showHint(context, textId);
        return true;
    }
}
