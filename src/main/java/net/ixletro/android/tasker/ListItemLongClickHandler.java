package net.ixletro.android.tasker;

final class ListItemLongClickHandler implements ItemLongClickCallback {
    final ListElement list;
    final ElementEventListener element;

    ListItemLongClickHandler(ListElement list, ElementEventListener element) {
        this.list = list;
        this.element = element;
    }
    
    @Override
    public final void onItemLongClick(int position) {
        list.onItemEvent(element, EventType.ItemLongClick, position);
    }
}
