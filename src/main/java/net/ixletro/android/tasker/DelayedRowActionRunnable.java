/*
 * Runs edit action 2 for the listener's row through the adapter's rowActionHandler;
 * AnimatedRowClickListener posts it after a 200 ms delay.
 */
package net.ixletro.android.tasker;

import android.widget.ListView;

final class DelayedRowActionRunnable implements Runnable {
  final AnimatedRowClickListener parent;

  DelayedRowActionRunnable(AnimatedRowClickListener listener) {
    this.parent = listener;
  }

  @Override
  public final void run() {
    parent.owner.rowActionHandler.onListItemAction(
      (ListView)parent.listView,
      2,
      parent.position
    );
  }
}
