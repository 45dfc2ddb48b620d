/*
 * A Runnable that, when run, gives the editor's first count spinners one shared item-selected
 * listener.
 */
package net.ixletro.android.tasker;

import android.widget.AdapterView;

/**
 * Gives the first count argument spinners their selection listener.
 */
final class SpinnerListenerSetter implements Runnable
{
    final HasArgsEdit editor;
    final int count;
    final AdapterView.OnItemSelectedListener listener;

    SpinnerListenerSetter(HasArgsEdit editor, int count, AdapterView.OnItemSelectedListener listener)
    {
        this.editor = editor;
        this.count = count;
        this.listener = listener;
    }

    @Override
    public final void run()
    {
        // count must not exceed the length of the spinners array; a count of 0 sets nothing.
        for (int i = 0; i < count; i++)
            editor.spinners[i].setOnItemSelectedListener(listener);
    }
}
