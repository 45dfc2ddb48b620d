/*
 * Logs the error text from the bundle's "err" entry and, when that text is present, shows it as a
 * long toast.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Shows an error that a script run reported, from the bundle of the error message ("err").
 */
final class ErrorFlash
{
    private ErrorFlash()
    {
    }

    static void flashErrorBundle(Context context, Bundle error)
    {
        final String text = error.getString("err");
        // String.valueOf turns a missing entry into "null", so a log line is always written.
        Log.error("ErrorFlash", String.valueOf(text));
        if (text != null)
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
