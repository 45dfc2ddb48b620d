package net.ixletro.android.tasker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

// Backup choice handler class
final class BackupChoiceHandler extends Handler {
    // Fields
    final BackupHandler parent;

    // Constructor
    BackupChoiceHandler(final BackupHandler parent) {
        this.parent = parent;
    }

    @Override
    public final void handleMessage(final Message msg) {
        // Only what 1 carries a choice. Index 0 matches BackupHandler's direct path, and any other
        // index runs chooseBackup.
        if (msg.what == 1) {
            final Bundle data = msg.getData();
            final int selection = data.getInt("index");
            if (selection == 0) {
                Main.restoreBackup(parent.main, UiHelper.getStorageDir(), "userbackup.xml", true);
            } else {
                Main.chooseBackup(parent.main);
            }
        }
    }
}
