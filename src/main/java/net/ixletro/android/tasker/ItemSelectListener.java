/*
 * Opens the clicked item through main.openItem unless main is busy.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;

final class ItemSelectListener implements AdapterView.OnItemClickListener {
    final Main main;

    ItemSelectListener(final Main main) {
        this.main = main;
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // selectedProfile is cleared before the busy check, so it is cleared even when the click
        // is dropped.
        main.selectedProfile = null;
        if (main.isBusy()) return;

        main.openItem(position);
    }
}
