/*
 * Forwards touches on a list row to the adapter's listHandler with the row's captured position,
 * the action and the touch coordinates from the event.
 */
package net.ixletro.android.tasker;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Reports only ACTION_DOWN and ACTION_UP to listHandler, always with fromSwitch true. MOVE, CANCEL and
 * other actions are not reported.
 */
final class RowTouchListener implements View.OnTouchListener {
  final ProfileListAdapter owner;
  final ViewGroup listView;
  final int position;
  RowTouchListener(ProfileListAdapter adapter, ViewGroup listView, int position) {
      this.owner = adapter;
      this.listView = listView;
      this.position = position;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        owner.listHandler.onListItemTouch((ListView)listView, position, event.getAction(), event.getX(), event.getY(), true);
        break;
      case MotionEvent.ACTION_UP:
        owner.listHandler.onListItemTouch((ListView)listView, position, event.getAction(), event.getX(), event.getY(), true);
        break;
    }
    // Returning false leaves the event unconsumed, so the view still gets it and its own click and
    // long-click handling runs.
    return false;
  }
}
