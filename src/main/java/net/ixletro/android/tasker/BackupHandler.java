/*
 * On message 0, restores the user backup file straight away when SceneManager lists no backups in
 * its backup directory. When backups exist, it instead shows a two-item chooser, and a
 * BackupChoiceHandler that holds this handler acts on the choice.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

// Backup handler class
final class BackupHandler extends Handler {
    // Fields
    final Main main;

    // Constructor
    BackupHandler(final Main main) {
        this.main = main;
    }

    @Override
    public final void handleMessage(final Message msg) {
        // Message codes other than 0 are ignored.
        if (msg.what == 0) {
            if (SceneManager.listBackups(SceneManager.getBackupDir()).size() > 0) {
                DialogBuilder.create(main, new BackupChoiceHandler(this), 1285)
                        .setItems(new String[] { Strings.get(main, 1340, new Object[0]), Strings.get(main, 1622, new Object[0]) })
                        .show(main);
            } else {
                Main.restoreBackup(main, UiHelper.getStorageDir(), "userbackup.xml", true);
            }
        }
    }
}
