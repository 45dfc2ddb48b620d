/*
 * A Runnable that, when it runs, selects the stored tab in the editor's action bar navigation.
 * This lets the switch be posted to run later.
 */
package net.ixletro.android.tasker;

/**
 * Switches the element editor back to a tab whose values failed validation.
 */
final class TabRestorer implements Runnable
{
    final SceneEditElement editor;
    final int tab;

    TabRestorer(SceneEditElement editor, int tab)
    {
        this.editor = editor;
        this.tab = tab;
    }

    @Override
    public final void run()
    {
        editor.getActionBar().setSelectedNavigationItem(tab);
    }
}
