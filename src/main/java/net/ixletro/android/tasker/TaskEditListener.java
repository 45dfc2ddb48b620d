/*
 * Holds an editor and a tab index; onTaskChanged refreshes that tab's label through the editor.
 */
package net.ixletro.android.tasker;

/**
 * Told by the element editor's task view when the task of an event tab changes.
 */
final class TaskEditListener
{
    final SceneEditElement editor;
    final int tab;

    TaskEditListener(SceneEditElement editor, int tab)
    {
        this.editor = editor;
        this.tab = tab;
    }

    final void onTaskChanged()
    {
        editor.updateTabLabel(tab);
    }
}
