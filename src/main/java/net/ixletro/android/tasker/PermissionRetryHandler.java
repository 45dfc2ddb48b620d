package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

// Handler that re-runs the pending step once the notice is confirmed
final class PermissionRetryHandler extends Handler {
    // Fields
    final MainMessageHandler parent;

    // Constructor
    PermissionRetryHandler(final MainMessageHandler parent) {
        this.parent = parent;
    }

    /**
     * Every message from the confirm dialog, whatever its code, runs the same step as
     * MainMessageHandler's later passes.
     */
    @Override
    public final void handleMessage(final Message msg) {
        Main.requestStoragePermission(parent.main);
    }
}
