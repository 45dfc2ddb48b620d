/*
 * Splits on the action: a completed boot starts MonitorService with that action on the starting
 * intent, and any other intent goes to the monitor with -1.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Manifest receiver for the notification event (2000); hands the intent to the monitor. It also
 * hears the boot, which starts the monitor (and so the boot event, 411).
 */
public final class ReceiverStaticNotification
    extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // The boot case only starts the service; the boot intent itself is not dispatched.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            context.startService(new Intent(context, MonitorService.class).setAction(intent.getAction()));
        else
            MonitorService.dispatchIntent(context, intent, -1);
    }
}
