/*
 * Handler that receives message 1 with the picked text under "text" and writes it into one of the
 * editor's argument fields.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the text picked from a list (or the checked texts of a multi-choice list) into an
 * argument's field.
 */
final class CollectionPickListener extends Handler
{
    final ActionEdit editor;
    /**
     * Index into editor.editTexts of the field that receives the text.
     */
    final int arg;

    CollectionPickListener(ActionEdit editor, int arg)
    {
        this.editor = editor;
        this.arg = arg;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        // Messages other than 1 leave the field as it was.
        if (msg.what == 1)
            AppUtils.setTextAndCursor(editor.editTexts[arg], msg.getData().getString("text"));
    }
}
