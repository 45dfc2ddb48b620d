/*
 * Passes presses and releases on a profile title to the adapter's list handler, with the row
 * position and touch coordinates, but only while the adapter is in user mode. It always reports
 * the touch as unconsumed, so the click and long-click listeners on the same title still run.
 */
package net.ixletro.android.tasker;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

final class ProfileTouchListener
implements android.view.View.OnTouchListener
{

    final ProfileListAdapter profileAdapter;
    final ViewGroup group;
    final int position;

    ProfileTouchListener(ProfileListAdapter profileListAdapter, ViewGroup viewgroup, int index)
    {
        profileAdapter = profileListAdapter;
        group = viewgroup;
        position = index;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        // Outside user mode every touch is ignored.
        if (profileAdapter.userMode)
        {
            int action = motionevent.getAction();
            // Only ACTION_DOWN and ACTION_UP are forwarded.
            // setListeners must have run first, since listHandler is used without a null check.
            if (action == MotionEvent.ACTION_DOWN)
            {
                // The parent group is cast to ListView, so this listener must only be used on rows
                // of a ListView.
                profileAdapter.listHandler.onListItemTouch((ListView)group, position, motionevent.getAction(), motionevent.getX(), motionevent.getY(), false);
            } else
            if (action == MotionEvent.ACTION_UP)
            {
                profileAdapter.listHandler.onListItemTouch((ListView)group, position, motionevent.getAction(), motionevent.getX(), motionevent.getY(), false);
            }
        }
        // Returning false leaves the event unconsumed, so the title's click and long-click
        // listeners still receive it.
        return false;
    }
}
