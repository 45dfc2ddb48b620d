/*
 * Turns a choice from the layout dialog into a new list layout for one element argument, then
 * refreshes the editor's controls for that argument.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * Choice from the list layout dialog of the element editor (a list's arg 4).
 */
final class SelectionDialogListener extends Handler
{
    final SceneEditElement editor;
    final int argIndex;

    SelectionDialogListener(SceneEditElement editor, int argIndex)
    {
        this.editor = editor;
        this.argIndex = argIndex;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        // the choices follow ListElement.getSelectionLabels: grid, then list
        if (msg.what == 1 && msg.getData().getInt("index") >= 0)
        {
            // Index 0 gives IconGrid and every other non-negative index gives Standard; a negative
            // index has already been turned away, so it changes nothing.
            GridStyle style = msg.getData().getInt("index") == 0 ? GridStyle.IconGrid : GridStyle.Standard;
            editor.getEditedElement().setSceneArg(argIndex, SceneFactory.createListLayout(editor, style));
            // The argument is set first, so the refresh shows the new layout.
            editor.setUIFromEvent(argIndex);
        }
    }
}
