/*
 * Adapts a list of ListItem to a ListView by building a new ItemView for each position. Every
 * element of the item-layout scene is duplicated, scaled, filled from the item when its name is
 * Label, Index or Icon, and then attached to the row. The row's size is the layout scene's size
 * times the scale. A selected item's row takes the theme colour only while a selection mode other
 * than None is set. Taps and long presses are wired per row, except in DisplayEdit. reload only
 * asks the list to rebuild its rows.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows a list element's items, each laid out from the list's item-layout scene: in a shown scene
 * (DisplayLive, DisplayEdit) or in the element editor's builder (Build).
 */
public final class ListBuilderAdapter extends BaseAdapter
{
    private final Context context;
    private final ListBuilderHelper helper;
    private final ListBuilderTarget target;
    /**
     * Each entry is read as a ListItem; getView casts it, so entries of any other type fail there.
     */
    private final List items; // ListItem
    private final Scene itemLayout;
    private ItemClickCallback clickCallback;
    private ItemLongClickCallback longClickCallback = null;
    private ListItemListener itemListener = null;
    private SelectionMode selectionMode = SelectionMode.None;
    /**
     * Multiplies the layout scene's width and height and each element's size; at 1.0 the layout is
     * drawn at its own size.
     */
    private double scale = 1.0;

    public ListBuilderAdapter(Context context, ListBuilderHelper helper, ListBuilderTarget target, List items, Scene itemLayout, ItemClickCallback clickCallback)
    {
        this.context = context;
        this.helper = helper;
        this.target = target;
        this.items = items;
        this.itemLayout = itemLayout;
        this.clickCallback = clickCallback;
    }

    public final void setSelectionMode(SelectionMode mode) { selectionMode = mode; }
    public final void setScale(double scale) { this.scale = scale; }
    public final void setItemClickCallback(ItemClickCallback cb) { clickCallback = cb; }
    public final void setItemLongClickCallback(ItemLongClickCallback cb) { longClickCallback = cb; }
    public final void setItemListener(ListItemListener l) { itemListener = l; }

    /**
     * Item views are built from the layout scene, which may have changed.
     */
    public final void reload()
    {
        notifyDataSetChanged();
    }

    @Override
    public final int getCount()
    {
        return items.size();
    }

    @Override
    public final Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position)
    {
        // The id is the position, so an item's id changes when items are inserted or removed
        // before it.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        final ListItem item = (ListItem) items.get(position);
        // convertView is never reused: every call builds a new row, so a changed layout scene
        // shows in full on the next rebuild.
        final ItemView view = new ItemView(context, position);
        // Example: a 300×60 layout at scale 1.5 gives a 450×90 row; the int casts drop any
        // fraction.
        view.setLayoutParams(new AbsListView.LayoutParams((int) (itemLayout.getWidth() * scale), (int) (itemLayout.getHeight() * scale)));

        // Each item gets its own copy of the layout's elements, filled from the item.
        for (int i = 0; i < itemLayout.getElementCount(); i++)
        {
            // Duplicating leaves the layout scene's own elements untouched while this copy is
            // filled and attached to one row.
            BaseElement e = itemLayout.getElement(i).duplicate(false);
            e.scaleTo(scale);
            String name = e.getName();
            // Matching is by exact element name. Index is one-based, so position 0 shows 1. An
            // item without an icon gives an Icon element an empty Attribute instead of the
            // layout's image. Elements with any other name keep what the layout holds.
            if (name.equals("Label") && e instanceof TextualElement)
                ((TextualElement) e).setTextValue(item.getLabel());
            else if (name.equals("Index") && e instanceof TextualElement)
                ((TextualElement) e).setTextValue(String.valueOf(position + 1));
            else if (name.equals("Icon") && e.isKind(WidgetType.IMAGE))
                ((ImageElement) e).setImageSource(item.hasIcon() ? item.getIcon() : new Attribute());
            // The element's display is rebuilt before it is attached to the row, and it is
            // refreshed only once it is attached.
            e.rebuildDisplay(context, 0);
            e.attachTo(view);
            e.refreshDisplay(context, null, "", "", 0);
        }
        // the layout's own back colour under each row, so that its texts read on any list
        view.setBackgroundColor(item.isSelected() && selectionMode != SelectionMode.None
                ? SceneFactory.getThemeColour(context) : itemLayout.getBackColour());

        // In DisplayEdit, rows get neither a click listener nor a long-click listener.
        if (target != ListBuilderTarget.DisplayEdit)
        {
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Both fields are read when the tap happens, so callbacks set after the row
                    // was built still take effect. The click callback runs before the item
                    // listener.
                    if (clickCallback != null)
                        clickCallback.onItemClick(position, view);
                    if (itemListener != null)
                        itemListener.onItemClick(position, view);
                }
            });
            // The long-click listener is attached only when one was set at the time this row was
            // built; rows built earlier need reload to pick it up.
            if (longClickCallback != null)
                view.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        longClickCallback.onItemLongClick(position);
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
        }
        return view;
    }
}
