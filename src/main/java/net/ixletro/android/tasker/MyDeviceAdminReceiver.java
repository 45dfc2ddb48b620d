/*
 * A device admin receiver whose isAdmin check tells callers whether the user has activated this
 * app as an administrator in the system settings.
 */
package net.ixletro.android.tasker;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device administrator, needed to lock the screen (System Lock).
 */
public final class MyDeviceAdminReceiver extends DeviceAdminReceiver {
    static boolean isAdmin(Context context) {
        // A missing policy manager gives false instead of an exception.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(new ComponentName(context, MyDeviceAdminReceiver.class));
    }
}
