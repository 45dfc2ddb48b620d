package net.ixletro.android.tasker;

import android.view.View;

/**
 * A long click on a child view is forwarded to contextRowHandler with longClick true.
 */
final class OptionLongClickListener implements View.OnLongClickListener {
  final ProfileListAdapter owner;
  final int groupPosition;
  final int childPosition;

  OptionLongClickListener(ProfileListAdapter adapter, int groupPosition, int childPosition) {
      this.owner = adapter;
      this.groupPosition = groupPosition;
      this.childPosition = childPosition;
  }

  @Override
  public final boolean onLongClick(View v) {
    owner.contextRowHandler.onItemAction(v, groupPosition, childPosition, true);

    // Returning true consumes the long press, so no click follows it.
    return true;
  }
}
