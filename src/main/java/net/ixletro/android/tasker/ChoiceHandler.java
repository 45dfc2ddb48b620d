/*
 * Handler given to the directory picker. Message 1 carries the picked entry's position under
 * "index", which is looked up in PickerChoices.items, and any other message is ignored.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Takes the place picked from HasArgsEdit.showDirectoryPicker.
 */
final class ChoiceHandler extends Handler
{
    final HasArgsEdit editor;
    final int kind;

    ChoiceHandler(HasArgsEdit editor, int kind)
    {
        this.editor = editor;
        this.kind = kind;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        // the picked place goes into the row the editor is picking for, as a folder
        if (msg.what == 1)
            editor.setPathText(PickerChoices.items[msg.getData().getInt("index")], "d");
    }
}
