package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * The option list of the USB connected state (150).
 */
final class USBHandler {
    private USBHandler() {
    }

    static String[] getOptionNames(Resources res) {
        throw new UnsupportedOperationException("gap: USBHandler.getOptionNames");
    }
}
