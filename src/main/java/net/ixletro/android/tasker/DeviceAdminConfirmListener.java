/*
 * Reacts to the confirm dialog's message: only what 0 goes on to send the system's
 * add-device-admin request for MyDeviceAdminReceiver through ActionEdit.startGuarded with request
 * code 56, and any other message is ignored.
 */
package net.ixletro.android.tasker;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * On OK, asks the system to make the app a device admin, which System Lock needs; the answer comes
 * back as request 56.
 */
final class DeviceAdminConfirmListener extends Handler
{
    final ActionEdit editor;

    DeviceAdminConfirmListener(ActionEdit editor)
    {
        this.editor = editor;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        if (msg.what == 0) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            // Names the receiver component that the system is asked to make an admin.
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(editor, MyDeviceAdminReceiver.class));
            ActionEdit.startGuarded(editor, intent, 56);
        }
    }
}
