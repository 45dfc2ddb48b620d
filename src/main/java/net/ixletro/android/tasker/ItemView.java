/*
 * A list row that remembers its adapter position, so that click handlers can tell which item was
 * tapped.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The view of one list item, laid out from the list's item-layout scene.
 */
public class ItemView extends RelativeLayout
{
    final int position;

    public ItemView(Context context, int position)
    {
        super(context);
        this.position = position;
    }
}
