/*
 * Item-click callback installed on a list element's adapter. When the list has a selection mode,
 * it toggles the tapped item first and then fires the ItemClick event.
 */
package net.ixletro.android.tasker;

final class ListItemClickHandler implements ItemClickCallback {
    final ListElement list;
    final ElementEventListener listener;

    ListItemClickHandler(ListElement list, ElementEventListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @Override
    public final void onItemClick(int position, ItemView iv) {
        // Toggling before firing means the selection variables already include this tap.
        if(list.getSelectionMode("handler") != SelectionMode.None)
            list.toggleSelect(position, true);
        list.onItemEvent(listener, EventType.ItemClick, position);
    }
}
