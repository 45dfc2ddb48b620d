/*
 * Handler for the condition operator picker. It records the chosen operator and shows or hides the
 * right-hand field to suit it.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class ConditionOpHandler extends Handler
{

    final ActionEdit editor;

    ConditionOpHandler(ActionEdit actionEdit)
    {
        editor = actionEdit;
    }

    @Override
    public final void handleMessage(Message message)
    {
        // Only messages with what == 1 are handled. The "index" value selects the condition text,
        // and the right-hand field is made invisible, keeping its space, when the condition value
        // is blank.
        if (message.what == 1)
        {
            int i = message.getData().getInt("index");
            // The text is set first so that getConditionOp reads the operator just chosen, and
            // that operator decides the right field's visibility.
            editor.setConditionOpText(i);
            editor.rhsEditText.setVisibility(ConditionOps.isUnary(editor.getConditionOp()) ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
