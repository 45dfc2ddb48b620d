/*
 * Filters the variable list live as the search text changes. After each edit, the whole text
 * becomes the adapter's filter, and the filter is then applied.
 */
package net.ixletro.android.tasker;

import android.text.Editable;
import android.text.TextWatcher;

// Search text watcher class
final class SearchTextWatcher implements TextWatcher {
    // Fields
    final Main main;

    // Constructor
    SearchTextWatcher(final Main main) {
        this.main = main;
    }

    @Override
    public final void afterTextChanged(final Editable text) {
        main.variableAdapter.setFilter(text.toString());
        main.variableAdapter.applyFilter();
    }

    /**
     * Only the finished text is used, so the before-change and on-change callbacks stay empty.
     */
    @Override
    public final void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
    }

    @Override
    public final void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
    }
}
