package net.ixletro.android.tasker;

import android.widget.ListView;

/**
 * Receives row touches. RowTouchListener sends only ACTION_DOWN and ACTION_UP, with fromSwitch always true.
 */
public interface ListItemTouchListener {
  void onListItemTouch(ListView listView, int position, int action, float x, float y, boolean fromSwitch);
}
