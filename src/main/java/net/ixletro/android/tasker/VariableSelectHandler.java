/*
 * Handles the variable list's result message. Its data carries the picked index, the count of
 * local names under "boo", and the picked text. An index past the locals is mapped back through
 * the rebuilt built-in list to a variable name. The name then replaces the target field's
 * selection, or is inserted at its cursor.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Inserts the variable picked from HasArgsEdit.showListDialog at the cursor of the focused field.
 * The list holds "boo" local names, then the built-in ones by label, which are turned back into
 * their names.
 */
class VariableSelectHandler extends Handler
{
    final HasArgsEdit editor;
    final boolean filtered;
    final ArgList args;
    final int requestCode;

    VariableSelectHandler(HasArgsEdit editor, boolean filtered, ArgList args, int requestCode)
    {
        this.editor = editor;
        this.filtered = filtered;
        this.args = args;
        this.requestCode = requestCode;
    }

    EditText getTarget()
    {
        return editor.findFocusedArg(args);
    }

    @Override
    public final void handleMessage(Message msg)
    {
        // Only what 1 carries a pick, and every other message is ignored.
        if (msg.what != 1)
            return;
        int index = msg.getData().getInt("index");
        int localCount = msg.getData().getInt("boo");
        String name = msg.getData().getString("text");
        if (index >= localCount) {
            // the built-ins in the order showListDialog listed them
            ArrayList labels = new ArrayList(), ids = new ArrayList();
            // Example: with 3 local names, index 5 takes entry 2 of the rebuilt list. The list is
            // rebuilt with this handler's filtered flag, which has to match the one the dialog's
            // list was built with.
            Variables.addBuiltInNames(editor, labels, ids, filtered);
            name = Variables.getVarName((Integer) ids.get(index - localCount));
        }
        EditText target = getTarget();
        if (target != null) {
            // A field without a selection reports -1, which is clamped to 0. min and max order the
            // bounds, so a selection made backwards replaces the same span.
            int start = Math.max(target.getSelectionStart(), 0), end = Math.max(target.getSelectionEnd(), 0);
            target.getText().replace(Math.min(start, end), Math.max(start, end), name);
        }
    }
}
