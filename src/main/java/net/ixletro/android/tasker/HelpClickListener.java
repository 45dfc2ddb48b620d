/*
 * Holds the ids a help button needs and, on click, shows a MessageDialog with title titleId and
 * text helpId in the stored context.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;

/**
 * An argument row's help button: shows the argument's help text under its label.
 */
final class HelpClickListener implements View.OnClickListener
{
    final HasArgsEdit editor;
    final Context context;
    /**
     * Both are resource ids passed straight to MessageDialog.show.
     */
    final int titleId, helpId;

    HelpClickListener(HasArgsEdit editor, Context context, int titleId, int helpId)
    {
        this.editor = editor;
        this.context = context;
        this.titleId = titleId;
        this.helpId = helpId;
    }

    @Override
    public final void onClick(View view)
    {
        MessageDialog.show(context, titleId, helpId);
    }
}
