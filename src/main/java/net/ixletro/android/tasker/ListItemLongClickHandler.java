/*
 * Item long-click callback installed on a list element's adapter. It only fires the ItemLongClick
 * event and leaves the selection unchanged.
 */
package net.ixletro.android.tasker;

final class ListItemLongClickHandler implements ItemLongClickCallback {
    final ListElement list;
    final ElementEventListener listener;

    ListItemLongClickHandler(ListElement list, ElementEventListener listener) {
        this.list = list;
        this.listener = listener;
    }
    
    @Override
    public final void onItemLongClick(int position) {
        list.onItemEvent(listener, EventType.ItemLongClick, position);
    }
}
