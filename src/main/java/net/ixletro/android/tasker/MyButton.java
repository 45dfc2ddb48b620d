/*
 * A button that puts an optional bitmap icon on one side of its label. The side must be chosen
 * with setBitmapPos before setIcon, because the position is read only when the icon is set. Centre
 * has no compound-drawable slot of its own, so it is drawn on top.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;

/**
 * The BUTTON element's view: a button with an optional icon beside its label.
 */
public class MyButton extends Button
{
    /**
     * Side of the icon: 0 left, 1 top, 2 right, 3 bottom, 4 centre (no label room).
     */
    private int bitmapPos = 1;

    public MyButton(Context context)
    {
        super(context);
    }

    /**
     * The icon position to use when a label is shown beside the icon.
     */
    public static int positionWithLabel(int pos)
    {
        // For example, 4 becomes 1 and 2 stays 2.
        return pos == 4 ? 1 : pos;
    }

    public final void setBitmapPos(int pos)
    {
        bitmapPos = pos;
    }

    public final void setIcon(Bitmap bitmap)
    {
        // A null bitmap clears the icon from all four sides.
        Drawable d = (bitmap == null) ? null : new BitmapDrawable(getResources(), bitmap);
        // The array runs left, top, right, bottom, as the compound-drawable call expects, so
        // positions 0 to 3 index it directly and only one side ever holds the icon.
        Drawable[] sides = new Drawable[4];
        if (d != null)
            sides[bitmapPos == 4 ? 1 : bitmapPos] = d;
        setCompoundDrawablesWithIntrinsicBounds(sides[0], sides[1], sides[2], sides[3]);
    }
}
