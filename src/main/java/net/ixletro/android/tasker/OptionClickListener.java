package net.ixletro.android.tasker;

import android.view.View;

/**
 * A short click on a child view is forwarded to contextRowHandler with longClick false, keeping the
 * group and child indexes given at creation.
 */
final class OptionClickListener implements View.OnClickListener {
  final ProfileListAdapter owner;
  final int groupPosition;
  final int childPosition;

  OptionClickListener(ProfileListAdapter adapter, int groupPosition, int childPosition) {
      this.owner = adapter;
      this.groupPosition = groupPosition;
      this.childPosition = childPosition;
  }

  @Override
  public final void onClick(View v) {
    owner.contextRowHandler.onItemAction(v, groupPosition, childPosition, false);
  }
}
