package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Manifest receiver for the notification event (2000); hands the intent to the monitor.
 */
public final class ReceiverStaticNotification
    extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        MonitorService.dispatchIntent(context, intent, -1);
    }
}
