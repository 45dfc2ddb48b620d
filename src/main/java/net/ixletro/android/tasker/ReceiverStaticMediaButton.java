/*
 * Forwards each intent unchanged to MonitorService with -1, the same value the other static
 * receivers pass when they have no event code of their own.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Manifest receiver for the media buttons once Grab Media Button (490) has taken them for this
 * app; hands the intent to the monitor (state 105 listens for MEDIA_BUTTON).
 */
public final class ReceiverStaticMediaButton
    extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        MonitorService.dispatchIntent(context, intent, -1);
    }
}
