/*
 * Forwards any click to main.addNew, without the busy check that the list click listeners make.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class FabClickListener implements View.OnClickListener {
    final Main main;

    FabClickListener(final Main main) {
        this.main = main;
    }

    @Override
    public final void onClick(final View view) {
        main.addNew();
    }
}
