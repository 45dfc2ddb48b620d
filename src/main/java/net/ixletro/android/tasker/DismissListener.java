/*
 * Runs when the action picker closes: it always shows the editor's content again, then passes on
 * the picked action if the picker is still recorded as the editor's open dialog.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.view.View;

/**
 * The action picker closed. Its pick is taken only while it is still the editor's dialog: a
 * cancel, or a state save, drops it from there first.
 */
final class DismissListener implements DialogInterface.OnDismissListener
{
    final ActionEdit editor;
    final ActionPickerDialog picker;

    DismissListener(ActionEdit editor, ActionPickerDialog picker)
    {
        this.editor = editor;
        this.picker = picker;
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        editor.contentScroller.setVisibility(View.VISIBLE);
        if (editor.dialog == picker) {
            // Cleared before the callback, so that a dialog opened by onActionPicked is not wiped
            // out afterwards.
            editor.dialog = null;
            ActionEdit.onActionPicked(editor, picker.getPendingAction());
        }
    }
}
