package net.ixletro.android.tasker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A long press on a row sends action 3 for that row's position to rowActionHandler.
 */
final class RowLongClickListener implements View.OnLongClickListener {
  final ProfileListAdapter owner;
  final ViewGroup listView;
  final int position;
  RowLongClickListener(ProfileListAdapter adapter, ViewGroup listView, int position) {
      this.owner = adapter;
      this.listView = listView;
      this.position = position;
  }

  @Override
  public final boolean onLongClick(View v) {
    owner.rowActionHandler.onListItemAction((ListView)listView, 3, position);
    // Returning true consumes the long press, so no click follows it.
    return true;
  }
}
