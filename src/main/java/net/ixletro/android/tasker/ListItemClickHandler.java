package net.ixletro.android.tasker;

final class ListItemClickHandler implements ItemClickCallback {
    final ListElement list;
    final ElementEventListener element;

    ListItemClickHandler(ListElement list, ElementEventListener element) {
        this.list = list;
        this.element = element;
    }

    @Override
    public final void onItemClick(int position, ItemView iv) {
        // Selection is toggled first so the event's selection variables include this tap.
        if(list.getSelectionMode("handler") != SelectionMode.None)
            list.toggleSelect(position, true);
        list.onItemEvent(element, EventType.ItemClick, position);
    }
}
