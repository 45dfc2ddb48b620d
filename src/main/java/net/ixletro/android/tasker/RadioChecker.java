/*
 * Detects the radio by whether a system service named "wimax" exists, and reads its state by
 * calling getWimaxState on that service through reflection.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * The WiMAX radio, where the device has one.
 */
final class RadioChecker {
    private RadioChecker() {
    }

    static boolean hasWimax(Context context) {
        return context.getSystemService("wimax") != null;
    }

    /**
     * The radio's state (3 = enabled), -1 when it can't be read.
     */
    static int getWimaxState(Context context) {
        Object wimax = context.getSystemService("wimax");
        if (wimax != null) {
            try {
                // A missing method, a failed call or a non-Integer result throws inside the try,
                // is logged, and gives -1.
                return (Integer) wimax.getClass().getMethod("getWimaxState").invoke(wimax);
            } catch (Exception e) {
                Log.debug("RadioChecker", "getWimaxState: " + e);
            }
        }
        return -1;
    }
}
