/*
 * Opens the variable editor for a clicked row, passing the row's R.id.value view, the list and the
 * position. Clicks are dropped while main is busy.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

final class ValueItemClickListener implements AdapterView.OnItemClickListener {
    final Main main;

    ValueItemClickListener(final Main main) {
        this.main = main;
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // selectedProfile is cleared even for clicks that are dropped while busy.
        main.selectedProfile = null;
        if (main.isBusy()) return;

        // The adapter's item at this position must be a VariableItem, because it is cast directly.
        VariableItem variable = (VariableItem)main.variableAdapter.getItem(position);
        Main.editVariable(main, variable, view.findViewById(R.id.value), (ListView)adapterView, position);
    }
}
