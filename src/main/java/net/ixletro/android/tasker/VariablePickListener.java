/*
 * Points the variable picker at the action editor's focused text field. It passes filtered true
 * only when the request code is 1207.
 */
package net.ixletro.android.tasker;

import android.widget.EditText;

/**
 * The action editor's variable pick, which may also go into the condition's fields.
 */
final class VariablePickListener extends VariableSelectHandler
{
    VariablePickListener(ActionEdit editor, int requestCode)
    {
        super(editor, requestCode == 1207, editor.action, requestCode);
    }

    @Override
    EditText getTarget()
    {
        return ((ActionEdit) editor).getFocusedText();
    }
}
