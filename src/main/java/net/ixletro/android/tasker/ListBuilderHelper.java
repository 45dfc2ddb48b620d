/*
 * Runs drag and drop for an editor's list. A long press on a row records its position and starts a
 * platform drag. The list and the bin button receive the drag events, and a drop is reported to
 * the listener as Drop with the row under the finger, or as DropBin with -1. setViews must come
 * before attach, because attach and onDrag read the list and bin button that setViews stores. The
 * static helpers serve Main's list: mapping a point or position to a row, fading an icon, sizing a
 * drag margin and reading the switch-lock setting.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Drag and drop in the editors' item lists: an entry is dragged onto another position, or onto the
 * bin (the list's new button while dragging), and the listener is told. Also holds the drag
 * helpers of Main's list.
 */
final class ListBuilderHelper implements AdapterView.OnItemLongClickListener, View.OnDragListener
{
    ListView list;
    View binButton;
    ListBuilderListener listener;
    /**
     * -1 means no drag was started by this helper. ACTION_DRAG_STARTED accepts a drag only when
     * this field is set.
     */
    int dragIndex = -1;

    void setViews(ListView list, View binButton, boolean horizontal, View upIndicator, View downIndicator,
                  MyScrollView scroller, ListBuilderListener listener)
    {
        this.list = list;
        this.binButton = binButton;
        this.listener = listener;
    }

    /** Lets the list's entries be dragged: a long press starts the drag. */
    void attach(Activity activity, ListView list)
    {
        list.setOnItemLongClickListener(this);
        list.setOnDragListener(this);
        if (binButton != null)
            binButton.setOnDragListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
    {
        dragIndex = position;
        // Boolean.TRUE travels with the drag as its local state. The result tells the list whether
        // the long press was consumed, which happens only when the drag really started.
        return view.startDragAndDrop(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), Boolean.TRUE, 0);
    }

    @Override
    public boolean onDrag(View view, DragEvent event)
    {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Declines any drag that did not begin with this helper's long press.
                return dragIndex != -1;
            case DragEvent.ACTION_DROP:
                // The drop point is in the receiving view's own coordinates, so pointToPosition
                // maps it straight to a list row, or to -1 between or below rows.
                if (view == binButton)
                    listener.onListBuilderEvent(ListBuilderEvent.DropBin, -1);
                else
                    listener.onListBuilderEvent(ListBuilderEvent.Drop, positionAt(list, (int) event.getX(), (int) event.getY()));
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // Cleared at every drag end, whether or not the drag was dropped, so the next drag
                // needs a new long press.
                dragIndex = -1;
                return true;
        }
        // Other events, such as location, enter and exit, are accepted without any action.
        return true;
    }

    /** The position of the entry being dragged, -1 when none. */
    int getDragIndex()
    {
        return dragIndex;
    }

    /** The list position under the point, -1 when no row is there. */
    static int positionAt(ListView list, int x, int y)
    {
        return list.pointToPosition(x, y);
    }

    /** The row position without the list's headers, kept inside the adapter's rows. */
    static int adjustPosition(ListView list, int position)
    {
        // Example: 12 entries with 1 header and 1 footer give last = 9. Position 0 (the header)
        // then maps to 0, and position 11 (the footer) maps to 9.
        int last = list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() - 1;
        return Math.max(0, Math.min(last, position - list.getHeaderViewsCount()));
    }

    /** Shows or hides the icon, fading it when animate is set. */
    static void animateIcon(Context context, ImageView icon, boolean show, boolean animate, boolean fast)
    {
        // Visibility changes at once and the fade only animates on top of it, so a faded-out icon
        // ends up invisible but keeps its space.
        icon.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (animate) {
            AlphaAnimation fade = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            // 150 ms when fast, otherwise 400 ms.
            fade.setDuration(fast ? 150 : 400);
            icon.startAnimation(fade);
        }
    }

    /** The drag margin shows only while the rows can be reordered (user sort). */
    static void applyRowLayout(Context context, View divider, boolean userMode, int width, int heightDp, int marginSize)
    {
        ViewGroup.LayoutParams params = divider.getLayoutParams();
        // In any other sort mode the margin gets width 0 and GONE, so it takes no room in the row.
        // The height is set from dp in both cases.
        params.width = userMode ? marginSize : 0;
        params.height = DisplayUtils.dpToPx(heightDp);
        divider.setLayoutParams(params);
        divider.setVisibility(userMode ? View.VISIBLE : View.GONE);
    }

    /** Whether the profile switches are locked against touches (setting "lsw"). */
    static boolean isSwitchLocked(Context context)
    {
        // Reads the main prefs file; the answer is false when the setting was never stored.
        return context.getSharedPreferences(PrefsConstants.PREFS_FILE, Context.MODE_PRIVATE).getBoolean("lsw", false);
    }
}
