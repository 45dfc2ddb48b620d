/*
 * Handles a pick message by writing its "text" string over the current selection of one of the
 * editor's text fields, or at the caret when nothing is selected.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

/**
 * Inserts the picked script function at the cursor of the script argument.
 */
final class ScriptActionPickListener extends Handler
{
    final ActionEdit editor;
    final int arg;

    ScriptActionPickListener(ActionEdit editor, int arg)
    {
        this.editor = editor;
        this.arg = arg;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        if (msg.what == 1) {
            EditText text = editor.editTexts[arg];
            // With no selection the ends can be -1, and a backwards selection puts start after
            // end, so clamping to 0 and ordering by min and max gives replace a valid range; for
            // example, start 7 and end 3 replace characters 3 to 7.
            int start = Math.max(text.getSelectionStart(), 0), end = Math.max(text.getSelectionEnd(), 0);
            text.getText().replace(Math.min(start, end), Math.max(start, end), msg.getData().getString("text"));
        }
    }
}
