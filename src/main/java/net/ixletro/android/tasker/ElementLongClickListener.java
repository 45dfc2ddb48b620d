/*
 * Bridges a view's long press to its element. On every long press it asks the stored element to
 * fire a LongClick event to the stored event listener.
 */
package net.ixletro.android.tasker;

import android.view.View;

/**
 * Dispatches LongClick with no replacement variables. Returning true consumes the long press, so
 * the view does not also deliver an ordinary click.
 */
final class ElementLongClickListener implements View.OnLongClickListener
{
    final BaseElement element;
    final ElementEventListener eventListener;

    ElementLongClickListener(BaseElement element, ElementEventListener listener)
    {
        this.element = element;
        this.eventListener = listener;
    }

    @Override
    public final boolean onLongClick(View view)
    {
        // A new empty array is passed each time, never null.
        element.fireEvent(eventListener, EventType.LongClick, new ReplacementVariable[0]);
        return true;  // eat the click        
    }
}
