package net.ixletro.android.tasker;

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
        throw new UnsupportedOperationException("gap: ItemSelectHandler.handleMessage");
    }
}
