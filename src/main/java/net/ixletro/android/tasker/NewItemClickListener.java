/*
 * Click listener that adds a new list item to the ActionEdit it was given, through
 * ActionEdit.addListItem.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class NewItemClickListener implements View.OnClickListener
{
    final ActionEdit editor;

    NewItemClickListener(ActionEdit editor)
    {
        this.editor = editor;
    }

    @Override
    public final void onClick(View view)
    {
        ActionEdit.addListItem(editor);
    }
}
