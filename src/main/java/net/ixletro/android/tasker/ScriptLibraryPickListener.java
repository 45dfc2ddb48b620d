/*
 * Handles a pick message by appending its "text" to one editor field as a new line, which keeps
 * the one-path-a-line form of the libraries argument.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Adds the picked library as a new line of the libraries argument.
 */
final class ScriptLibraryPickListener extends Handler
{
    final ActionEdit editor;
    final int arg;

    ScriptLibraryPickListener(ActionEdit editor, int arg)
    {
        this.editor = editor;
        this.arg = arg;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        if (msg.what == 1) {
            String current = AppUtils.getText(editor.editTexts[arg]);
            String library = msg.getData().getString("text");
            // An empty field takes the library alone, so no blank first line appears; for example,
            // "a" followed by a pick of "b" becomes "a\nb".
            AppUtils.setTextAndCursor(editor.editTexts[arg], current.length() == 0 ? library : current + "\n" + library);
        }
    }
}
