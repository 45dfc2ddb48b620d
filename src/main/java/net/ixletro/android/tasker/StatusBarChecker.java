/*
 * Reports whether the status bar service can be controlled. The service object must exist, and
 * reflection must find both expandNotificationsPanel and collapsePanels on its class.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Status bar control, through the platform's status bar service.
 */
final class StatusBarChecker {
    private StatusBarChecker() {
    }

    static boolean canControlStatusBar(Context context) {
        Object bar = context.getSystemService("statusbar");
        // With no service there is nothing to inspect, so the answer is false before any
        // reflection runs.
        if (bar == null)
            return false;
        try {
            bar.getClass().getMethod("expandNotificationsPanel");
            bar.getClass().getMethod("collapsePanels");
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
