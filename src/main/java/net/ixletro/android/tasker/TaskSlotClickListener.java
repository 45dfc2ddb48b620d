/*
 * Fixes a row's group and child positions when the listener is built. Every click therefore
 * reaches the adapter's taskRowHandler with the positions of the row it was attached to.
 */
package net.ixletro.android.tasker;

import android.view.View;

/**
 * A short click on a child view is forwarded to taskRowHandler with longClick false and the
 * stored group and child indexes.
 */
final class TaskSlotClickListener implements View.OnClickListener {
  final ProfileListAdapter owner;
  final int groupPosition;
  final int childPosition;

  TaskSlotClickListener(ProfileListAdapter adapter, int groupPosition, int childPosition) {
      this.owner = adapter;
      this.groupPosition = groupPosition;
      this.childPosition = childPosition;
  }

  @Override
  public final void onClick(View v) {
    // The false flag tells the handler that this was a short click, not a long one.
    owner.taskRowHandler.onViewAction(v, groupPosition, childPosition, false);
  }
}
