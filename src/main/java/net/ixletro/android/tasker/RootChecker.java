/*
 * Two independent checks: hasRoot only looks for an su command, and hasPhoneAccess asks whether
 * MODIFY_PHONE_STATE is granted.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Superuser and phone-control access.
 */
final class RootChecker {
    private RootChecker() {
    }

    /**
     * True when a su command is installed.
     */
    static boolean hasRoot(Context context) {
        return CommandChecker.hasCommand("su");
    }

    /**
     * Radio and ringer control need the system's phone-state permission.
     */
    static boolean hasPhoneAccess(Context context) {
        // checkCallingOrSelfPermission passes when either the calling process or this app holds
        // the permission.
        return context.checkCallingOrSelfPermission("android.permission.MODIFY_PHONE_STATE")
                == PackageManager.PERMISSION_GRANTED;
    }
}
