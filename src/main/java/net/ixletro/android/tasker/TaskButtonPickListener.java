/*
 * Handles the message sent when a task name is picked. It writes the name into the stored
 * argument's text field and into the action, then asks the editor to update the linked argument.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Puts the picked task name into an argument of an action whose scene argument shows that task
 * (Popup Task Buttons), and redraws the scene.
 */
final class TaskButtonPickListener extends Handler
{
    final ActionEdit editor;
    final int arg;

    TaskButtonPickListener(ActionEdit editor, int arg)
    {
        this.editor = editor;
        this.arg = arg;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        // Only messages whose what is 1 carry a pick; any other message is ignored.
        if (msg.what == 1) {
            String name = msg.getData().getString("text");
            AppUtils.setTextAndCursor(editor.editTexts[arg], name);
            editor.action.setArg(arg, name);
            // This runs after the action's argument is set, so the linked update sees the new
            // name.
            editor.updateLinkedArg();
        }
    }
}
