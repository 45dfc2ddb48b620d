/*
 * A long click opens main's menu and marks tip 865 as shown. Returning true consumes the long
 * click, so no ordinary click follows it.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class LongClickListener implements View.OnLongClickListener {
    final Main main;

    LongClickListener(final Main main) {
        this.main = main;
    }

    @Override
    public final boolean onLongClick(final View view) {
        main.openMenu();
        TipDisplay.markShown(main, 865);
        return true;
    }
}
