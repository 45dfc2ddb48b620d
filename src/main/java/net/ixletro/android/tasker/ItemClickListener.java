/*
 * Routes list item clicks to main.selectItem and drops them while main reports busy. Unlike
 * ItemSelectListener, it leaves selectedProfile untouched.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
    final Main main;

    ItemClickListener(final Main main) {
        this.main = main;
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        if (main.isBusy()) return;

        main.selectItem(position);
    }
}
