/*
 * Forwards a tap at a position to ActionEdit.editSubAction, together with the action stored at
 * that position of the edited action's list.
 */
package net.ixletro.android.tasker;

/**
 * A tap on an entry of the action's item list opens that entry's action in a nested editor.
 */
final class ListItemClickListener implements ItemClickCallback
{
    final ActionEdit editor;

    ListItemClickListener(ActionEdit editor)
    {
        this.editor = editor;
    }

    @Override
    public final void onItemClick(int position, ItemView view)
    {
        ActionEdit.editSubAction(editor, position, editor.action.getList().getItem(position).getAction());
    }
}
