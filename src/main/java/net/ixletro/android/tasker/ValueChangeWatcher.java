/*
 * Relays edits made in an EditTextElement's box. beforeTextChanged keeps the text as it was, and
 * afterTextChanged stores the new text in the element. When a ValueSelected filter is registered,
 * afterTextChanged also fires ValueSelected with %old_val and %new_val. The platform calls the two
 * methods in that order for each edit, so previousValue holds the text from just before the
 * change.
 */
package net.ixletro.android.tasker;

import android.text.Editable;
import android.text.TextWatcher;

final class ValueChangeWatcher implements TextWatcher
{
    final EditTextElement element;
    final FilterRegistry filters;
    final ElementEventListener listener;

    String previousValue;

    ValueChangeWatcher(EditTextElement element,
                       FilterRegistry filters,
                       ElementEventListener listener)
    {
        this.element = element;
        this.filters = filters;
        this.listener = listener;

        previousValue = "";
    }

    @Override
    public final void afterTextChanged(Editable editable)
    {
        // The element's value is updated on every edit, whether or not an event is fired.
        element.setTextValue(editable.toString());

        if (filters.hasFilter(EventType.ValueSelected))
            element.fireEvent(listener, EventType.ValueSelected,
                                  new ReplacementVariable("%old_val", previousValue),
                                  new ReplacementVariable("%new_val", editable.toString()));

    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int before, int after)
    {
        previousValue = charSequence.toString();
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {
    }
}
