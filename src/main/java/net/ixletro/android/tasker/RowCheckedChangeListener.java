/*
 * Any change of a row's checked state, on or off, sends action 0 for that row to the adapter's
 * rowActionHandler; the new state itself is not passed on.
 */
package net.ixletro.android.tasker;

import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

final class RowCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
  final ProfileListAdapter owner;
  final ViewGroup listView;
  final int position;
  RowCheckedChangeListener(ProfileListAdapter adapter, ViewGroup listView, int position) {
      this.owner = adapter;
      this.listView = listView;
      this.position = position;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
      owner.rowActionHandler.onListItemAction((ListView)listView, 0, position);
  }
}
