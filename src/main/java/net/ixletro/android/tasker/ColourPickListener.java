/*
 * Handler that writes a picked colour text into the field of the argument row the editor is
 * currently working on.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the colour chosen in a ColourPickerDialog into the editor's current arg field.
 */
final class ColourPickListener extends Handler
{
    final HasArgsEdit editor;

    ColourPickListener(HasArgsEdit editor)
    {
        this.editor = editor;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        // An argIndex of -1 means no row is picking, so the colour is dropped instead of indexing
        // editTexts with -1.
        if (msg.what == 1 && editor.argIndex != -1)
            editor.editTexts[editor.argIndex].setText(msg.getData().getString("colour"));
    }
}
