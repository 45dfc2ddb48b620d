package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

// Main thread message handler
final class MainMessageHandler extends Handler {
    // Fields
    final Main main;

    // Constructor
    MainMessageHandler(final Main main) {
        this.main = main;
    }

    @Override
    public final void handleMessage(final Message msg) {
        // what 0 passes false to setBusy, while 99 and 1 are ignored. Any other code runs
        // requestStoragePermission directly once tip 1112 has been shown.
        if (msg.what == 0) {
            Main.setBusy(main, false);
        } else if (msg.what != 99 && msg.what != 1) {
            if (TipDisplay.wasShown(main, 1112)) {
                Main.requestStoragePermission(main);
            } else {
                // Marking comes before the dialog, so it appears only on the first pass.
                // Confirming it runs the same step through PermissionRetryHandler.
                TipDisplay.markShown(main, 1112);

                PermissionRetryHandler retryHandler = new PermissionRetryHandler(this);
                String message = Strings.get(main, 1112, new Object[0]);

                ConfirmDialog.create(main, retryHandler, 407, message, R.string.button_label_ok, -1, -1, 4)
                        .show(main);
            }
        }
    }
}
