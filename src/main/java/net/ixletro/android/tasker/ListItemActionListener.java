/*
 * Receives a numbered action for a list row; row listeners send 0, 2 or 3.
 */
package net.ixletro.android.tasker;

import android.widget.ListView;

public interface ListItemActionListener {
  public void onListItemAction(ListView listView, int action, int position);
}
