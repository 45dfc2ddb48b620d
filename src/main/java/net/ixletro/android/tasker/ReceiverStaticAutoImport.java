/*
 * Only records the broadcast's filename and checksum extras for a later import; nothing is read or
 * imported here, and a missing extra is passed on as null.
 */
package net.ixletro.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Manifest receiver for the app that drops a configuration into auto-import/: it names the file
 * and its checksum, which the next start imports (IntentPortal.importAutoConfig).
 */
public final class ReceiverStaticAutoImport
    extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        IntentPortal.recordImportDetails(context, intent.getStringExtra("filename"), intent.getStringExtra("checksum"));
    }
}
