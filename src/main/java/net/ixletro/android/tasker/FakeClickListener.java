/*
 * Click listener that briefly shows a pressed look. onClick asks the element to showPressed, and
 * when that returns true it posts a FakeClickEndRunnable on the stored view to call clearPressed
 * 130 ms later. The Click event is fired at once and does not wait for the reset.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class FakeClickListener implements View.OnClickListener
{
    final BaseElement element;
    final View view;
    final ElementEventListener eventListener;

    FakeClickListener(BaseElement element, View view,
                      ElementEventListener listener)
    {
        this.element = element;
        this.view = view;
        eventListener = listener;
    }

    @Override
    public final void onClick(View view)
    {
        long now = System.currentTimeMillis();
        Runnable r = new FakeClickEndRunnable(this, now);

        Log.debug("SE", element.getName() + "fakeClickStart");
        if (element.showPressed())
        {
            Log.debug("SE", element.getName() + ": post fakeEnd");
            this.view.postDelayed(r, 130);
        }

        element.fireEvent(eventListener, EventType.Click, new ReplacementVariable[0]);
    }
}
