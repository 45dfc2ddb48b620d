/*
 * Answers from Build.VERSION.SDK_INT whether the running Android version has what an editor
 * feature needs; each check is a plain lower bound on the API level.
 */
package net.ixletro.android.tasker;

import android.os.Build;

/**
 * Editor features that depend on the Android version.
 */
final class Platform {
    private Platform() {
    }

    /**
     * Notification priority and the like (the last arguments of the notify actions) came with
     * Jelly Bean.
     */
    static boolean supportsExtendedArgs() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /**
     * The item list editor drags rows, which came with Honeycomb.
     */
    static boolean supportsListBuilder() {
        return Build.VERSION.SDK_INT >= 11;
    }
}
