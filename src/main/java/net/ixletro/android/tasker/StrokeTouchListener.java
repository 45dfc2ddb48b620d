/*
 * Turns a touch gesture into a Stroke event. The down position is remembered, and on up the
 * movement is passed to the element's Stroke filter, which fires the event with %stroke_len and
 * %stroke_dir when it matches. -1 in startX and startY marks that no down has been seen, and both
 * are reset to -1 after every up.
 */
package net.ixletro.android.tasker;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class StrokeTouchListener implements View.OnTouchListener
{
    final ElementEventListener listener;
    final BaseElement element;
    final FilterRegistry filters;
    final boolean consumeTouch;

    float startX, startY;

    StrokeTouchListener(BaseElement element, boolean consumeTouch, FilterRegistry filters, ElementEventListener listener)
    {
        this.element = element;
        this.consumeTouch = consumeTouch;
        this.filters = filters;
        this.listener = listener;
        
        startX = startY = -1f;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        boolean handled = false;

        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            // The getClass() test below rejects subclasses, so only exact TextView and ImageView
            // instances can return true for the down event.
            startX = event.getX();
            startY = event.getY();

            // plain text and image views claim the down event unless told not to
            handled = (view.getClass() == TextView.class ||
                       view.getClass() == ImageView.class) && !consumeTouch;

            break;

        case MotionEvent.ACTION_UP:
            if (startX != -1f && startY != -1f)
            {
                // dy is reversed because screen y grows downward. A down at (100, 400) and an up
                // at (110, 200) give dx 10 and dy 200, so length 200 and direction Up.
                float 
                    dx = event.getX() - startX,
                    dy = startY - event.getY();

                StrokeFilter filter = (StrokeFilter)filters.getFilter(EventType.Stroke);
                // The filter is null when none is registered for Stroke or a null one was added,
                // and then nothing fires.
                if (filter != null && filter.matches(dx, dy))
                {
                    element.fireEvent(listener, EventType.Stroke,
                                          new ReplacementVariable("%stroke_len", StrokeFilter.distance(dx, dy)),
                                          new ReplacementVariable("%stroke_dir", StrokeFilter.directionOf(dx, dy).toString()));
                }
            }

            startX = startY = -1f;
            break;

        default:
            break;
        }

        return handled;
    }
}
