/*
 * Callback for view actions; ItemLongClickListener calls it with longClick true.
 */
package net.ixletro.android.tasker;

import android.view.View;

public interface ViewActionListener {
  public void onViewAction(View view, int groupPos, int childPos, boolean longClick);
}
