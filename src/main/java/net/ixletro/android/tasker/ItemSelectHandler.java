package net.ixletro.android.tasker;

import android.widget.TextView;
import android.os.Handler;
import android.os.Message;

/**
 * Takes the name picked from HasArgsEdit.showItemPicker.
 */
final class ItemSelectHandler extends Handler
{
    final HasArgsEdit editor;
    final boolean action;
    final int tagId;

    ItemSelectHandler(HasArgsEdit editor, boolean action, int tagId)
    {
        this.editor = editor;
        this.action = action;
        this.tagId = tagId;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        // the picked scene name goes into the text view under tagId
        if (msg.what == 1)
            ((TextView) editor.findViewById(tagId)).setText(msg.getData().getString("text"));
    }
}
