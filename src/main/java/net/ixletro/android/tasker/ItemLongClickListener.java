package net.ixletro.android.tasker;

import android.view.View;

/**
 * A long click on a child view is forwarded to taskRowHandler with longClick true.
 */
final class ItemLongClickListener implements View.OnLongClickListener {
  final ProfileListAdapter owner;
  final int groupPosition;
  final int childPosition;

  ItemLongClickListener(ProfileListAdapter adapter, int groupPosition, int childPosition) {
      this.owner = adapter;
      this.groupPosition = groupPosition;
      this.childPosition = childPosition;
  }

  @Override
  public final boolean onLongClick(View v) {
    owner.taskRowHandler.onViewAction(v, groupPosition, childPosition, true);
    // Returning true consumes the long press, so no click follows it.
    return true;
  }
}
