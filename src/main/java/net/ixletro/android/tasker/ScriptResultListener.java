/*
 * Receives every message that a test run sends its listener, shows any non-empty text to the user
 * and then has the editor stop the run.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Gets the end of a test run of the script in an argument: a message with the run's result or
 * error in "text". The run is then dropped.
 */
final class ScriptResultListener extends Handler
{
    final ActionEdit editor;
    final int arg;

    ScriptResultListener(ActionEdit editor, int arg)
    {
        this.editor = editor;
        this.arg = arg;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        String text = msg.getData().getString("text");
        if (text != null && text.length() > 0)
            AppUtils.showInfoText(editor, text);
        // Runs for every message, including ones without text, so the run is ended whatever its
        // outcome.
        editor.stopScript();
    }
}
