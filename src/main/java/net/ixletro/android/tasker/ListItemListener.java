/*
 * Opens the action of the tapped item of the edited list element. It stores the position in the
 * editor's argIndex, so that the action returned from the editor can be put back on that item.
 */
package net.ixletro.android.tasker;

/**
 * Taps on an item in the element editor's list builder.
 */
final class ListItemListener implements ItemClickCallback
{
    final SceneEditElement editor;

    ListItemListener(SceneEditElement editor)
    {
        this.editor = editor;
    }

    @Override
    public final void onItemClick(int position, ItemView view)
    {
        // the item's click action opens in the action editor; its result (request 5) lands at argIndex
        ListItem item = (ListItem) editor.getEditedElement().asList().getItems().get(position);
        editor.argIndex = position;
        // An item without an action passes code -1 and a null action.
        SceneEditElement.editItemAction(editor, item.hasAction() ? item.getAction().getCode() : -1, item.getAction());
    }
}
