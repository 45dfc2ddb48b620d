package net.ixletro.android.tasker;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on an editor's argument area (HasArgsEdit.attachTouchListener).
 */
final class ArgTouchListener implements View.OnTouchListener
{
    final HasArgsEdit editor;

    ArgTouchListener(HasArgsEdit editor)
    {
        this.editor = editor;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        throw new UnsupportedOperationException("gap: ArgTouchListener.onTouch");
    }
}
