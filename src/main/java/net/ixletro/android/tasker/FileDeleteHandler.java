package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

import java.io.File;

// File delete handler class (Main)
final class FileDeleteHandler extends Handler {
    // Fields
    final Main main;

    // Constructor
    FileDeleteHandler(final Main main) {
        this.main = main;
    }

    @Override
    public final void handleMessage(final Message msg) {
        // Only what 0 deletes.
        if (msg.what == 0) {
            final File file = DataExporter.getExportFile(main);

            // A missing file and a failed delete both report error 866. An empty name is used when
            // there is no file.
            if (file != null && file.delete()) {
                UiHelper.showMessage(main, R.string.button_label_ok, new Object[0]);
            } else {
                UiHelper.error(main, 866, new Object[]{file == null ? "" : file.getName()});
            }
        }
    }
}
