/*
 * Gives the USB state's option list, which is always null, so callers have no fixed names to
 * offer.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

/**
 * The option list of the USB connected state (150). Its names are hidden texts whose numbers the
 * code does not give, so none is listed: like any option without fixed names
 * (StateRegistry.getOptionNames) it takes a value or a variable.
 */
final class USBOptions {
    private USBOptions() {
    }

    static String[] getOptionNames(Resources res) {
        return null;
    }
}
