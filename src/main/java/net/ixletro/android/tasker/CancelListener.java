/*
 * Runs when the action picker dialog is cancelled, and works only through the editor's dialog and
 * action fields.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;

/**
 * The action picker was cancelled: nothing is taken from it, and an editor that has no action yet
 * closes.
 */
final class CancelListener implements DialogInterface.OnCancelListener
{
    final ActionEdit editor;

    CancelListener(ActionEdit editor)
    {
        this.editor = editor;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // This is cleared before the finish check, so the editor never keeps a reference to the
        // dialog, whether it closes or stays open.
        editor.dialog = null;
        if (editor.action == null)
            editor.finish();
    }
}
