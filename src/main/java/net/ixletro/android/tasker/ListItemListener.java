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
        throw new UnsupportedOperationException("gap: ListItemListener.onItemClick");
    }
}
