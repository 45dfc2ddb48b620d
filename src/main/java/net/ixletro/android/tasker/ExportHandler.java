/*
 * Exports the "text" string from the message data through DataExporter and reports the outcome. If
 * no path comes back, it shows an error built from string 1067. Otherwise it shows a confirm
 * dialog with the exported path.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

// Export handler class (Main)
final class ExportHandler extends Handler {
    // Fields
    final Main main;

    // Constructor
    ExportHandler(final Main main) {
        this.main = main;
    }

    @Override
    public final void handleMessage(final Message msg) {
        final Bundle data = msg.getData();
        final String message = data.getString("text");

        final String exportPath = DataExporter.exportText(main, message);
        // A null path is the only failure signal. The message's what code is not checked, so every
        // message triggers an export.
        if (exportPath == null) {
            UiHelper.error(main, 904, new Object[]{Strings.get(main, 1067, new Object[0])});
        } else {
            ConfirmDialog.create(
                    main,
                    null,
                    1067,
                    exportPath,
                    R.string.button_label_ok,
                    -1,
                    -1,
                    521
            ).show(main);
        }
    }
}
