package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

// Deferred message handler class (Main)
final class DeferredMessageHandler extends Handler {
    // Fields
    final Main main;
	final boolean animate;
	final int code;
	final Object[] args;

    // Constructor
    DeferredMessageHandler(
            final Main main,
            final boolean animate,
            final int code,
            final Object[] args) {
        this.main = main;
        this.animate = animate;
        this.code = code;
        this.args = args;
    }

    @Override
    public final void handleMessage(final Message msg) {
        // what 0 proceeds with the stored code and args. Any other code only passes false to
        // setBusy, and only when animate is set.
        if (msg.what == 0) {
            main.proceed(animate, code, args);
        } else if (animate) {
            Main.setBusy(main, false);
        }
    }
}
