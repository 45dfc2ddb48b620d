/*
 * Hides the soft keyboard whenever a finger goes down on an editor's argument area, using the
 * editor to fetch the input method service, and never consumes the touch.
 */
package net.ixletro.android.tasker;

import android.view.inputmethod.InputMethodManager;
import android.content.Context;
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
        // A touch on the argument area puts the keyboard away; the area still scrolls.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            ((InputMethodManager) editor.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Returning false for every action leaves the event to the view's own handling.
        return false;
    }
}
