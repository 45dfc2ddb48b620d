/*
 * A RelativeLayout that can stroke a rectangle over its children and run a callback after each
 * layout pass. One Paint holds the frame's width, colour and dash effect. setFrame switches
 * drawing on or off and invalidates the view, but the other setters do not redraw, so set them
 * before setFrame or redraw some other way.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that can draw a frame over its children: the editor's selection frame, an icon
 * frame, and a shown scene's parent layout.
 */
public class MyRelativeLayout extends RelativeLayout
{
    private boolean frame = false;
    private final Paint paint = new Paint();
    private Runnable layoutCallback = null;

    public MyRelativeLayout(Context context)
    {
        super(context);
        init();
    }

    public MyRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffffffff);
        paint.setStrokeWidth(2);
        // ViewGroups are flagged as not drawing by default; clearing the flag makes this view draw
        // like an ordinary view.
        setWillNotDraw(false);
    }

    public final void setFrame(boolean on)
    {
        frame = on;
        invalidate();
    }

    public final void setFrameWidth(int width)
    {
        paint.setStrokeWidth(width);
    }

    public final void setFrameColour(int colour)
    {
        paint.setColor(colour);
    }

    public final void setFrameStyle(FrameStyle style)
    {
        float w = paint.getStrokeWidth();
        // Dash and gap both equal the current stroke width: for example, width 4 gives 4 px dashes
        // with 4 px gaps. The width is read here, so call setFrameWidth first or the dashes keep
        // the old size. Any other style removes the dash effect.
        paint.setPathEffect(style == FrameStyle.ShortSquareDots ? new DashPathEffect(new float[] { w, w }, 0) : null);
    }

    /**
     * Run after every layout pass, once the children have their sizes.
     */
    public final void setOnLayoutCallback(Runnable callback)
    {
        layoutCallback = callback;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Runs after super, so the children already have their final positions and sizes.
        if (layoutCallback != null)
            layoutCallback.run();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The frame is drawn after the children, so it sits on top of them.
        super.dispatchDraw(canvas);
        if (frame)
        {
            // A stroke is centred on its path, so the rectangle is inset by half the width to keep
            // the whole line inside the view: width 2 draws from 1 to width minus 1.
            float half = paint.getStrokeWidth() / 2;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, paint);
        }
    }
}
