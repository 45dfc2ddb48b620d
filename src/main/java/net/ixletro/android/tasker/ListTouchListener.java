/*
 * On every touch event on the list, asks the parent not to intercept, then returns false so that
 * the list still handles the event itself.
 */
package net.ixletro.android.tasker;

import android.view.MotionEvent;
import android.view.View;

/**
 * The editors' item list sits in their scrolling content: while a finger is on the list, the
 * views around it leave the gesture to the list.
 */
final class ListTouchListener implements View.OnTouchListener
{
    final HasArgsEdit editor;

    ListTouchListener(HasArgsEdit editor)
    {
        this.editor = editor;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }
}
