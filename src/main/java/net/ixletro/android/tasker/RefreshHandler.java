/*
 * Reloads main's data on message 0 and ignores every other message code, so senders must use what
 * 0.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

// Refresh handler class (Main)
final class RefreshHandler extends Handler {
    // Fields
    final Main main;

    // Constructor
    RefreshHandler(final Main main) {
        this.main = main;
    }

    @Override
    public final void handleMessage(final Message msg) {
        if (msg.what == 0) {
            main.reloadData();
        }
    }
}
