/*
 * On message 0, installs a key from the message's "text" string. resumeLoad runs for every message
 * code, so loading continues whether or not a key was installed.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

// Keystore handler class (Main)
final class KeystoreHandler extends Handler {
    // Fields
    final Main main;

    // Constructor
    KeystoreHandler(final Main main) {
        this.main = main;
    }

    @Override
    public final void handleMessage(final Message msg) {
        if (msg.what == 0) {
            Main.installKey(main, "keystore.user", "bl^!)*(!*{a", msg.getData().getString("text"));
        }

        main.resumeLoad();
    }
}
