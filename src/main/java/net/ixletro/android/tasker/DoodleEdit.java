/*
 * Lets the user finger-paint onto a doodle element's image. createIntent packs the element into a
 * bundle, and onCreate rebuilds it and copies any existing image, scaled to the element's size,
 * into a fresh ARGB bitmap. The Pad view both shows that bitmap and draws touch strokes onto it,
 * through the shared canvas and pen. The options menu either changes the pen colour or calls save,
 * which writes the bitmap and returns the re-serialized element as the activity result.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a doodle element's image. Takes the element under "doodle" and returns it there, its
 * image written as a PNG to the element's file. The menu picks one of the element's six pen
 * colours, or saves.
 */
public class DoodleEdit extends Activity
{
    private static final int MENU_SAVE = 100;
    /**
     * Used for either dimension when the element reports no positive width or height, giving for
     * example a 400 by 400 pixel image.
     */
    private static final int DEFAULT_SIZE = 400;

    DoodleElement element;
    Bitmap bitmap;
    private Canvas canvas;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Names the activity by class within this package; the element travels as a bundle serialized
     * with flags 0.
     */
    static Intent createIntent(DoodleElement element)
    {
        Intent intent = new Intent();
        intent.setClassName(DoodleEdit.class.getPackage().getName(), DoodleEdit.class.getName());
        intent.putExtra("doodle", element.serialize(0).toBundle());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without the element bundle there is nothing to draw on, so the activity finishes before
        // any drawing state is made.
        Bundle b = getIntent().getBundleExtra("doodle");
        if (b == null)
        {
            Log.error("DoodleEdit", "no doodle bundle");
            finish();
            return;
        }
        element = new DoodleElement(new AttributeBundle(b));
        int w = element.getWidth() > 0 ? element.getWidth() : DEFAULT_SIZE;
        int h = element.getHeight() > 0 ? element.getHeight() : DEFAULT_SIZE;
        // the image drawn so far is drawn on further
        Bitmap old = element.getBitmap(this, w, h);
        // A new mutable bitmap is always made. The old image is scaled to exactly w by h and
        // copied in at the origin, so a stored image of another size is stretched to fit.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        if (old != null)
            canvas.drawBitmap(Bitmap.createScaledBitmap(old, w, h, true), 0, 0, null);
        // Round caps make the short segments between touch points join smoothly; the stroke width
        // is 8 pixels.
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeWidth(8);
        // The pen starts with the element's first colour.
        setPen(0);
        setContentView(new Pad(this));
    }

    /**
     * colour is an index into the element's colours. It is also the menu item id that
     * onOptionsItemSelected passes in, and the stored colour string is parsed by ColourUtils.
     */
    final void setPen(int colour)
    {
        pen.setColor(ColourUtils.parse(element.getColor(colour)));
    }

    /**
     * Strokes go onto the bitmap as line segments between touch points.
     */
    private final class Pad extends View
    {
        private float lastX, lastY;

        Pad(Context context)
        {
            super(context);
        }

        @Override
        protected void onDraw(Canvas c)
        {
            c.drawBitmap(bitmap, 0, 0, null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // The down event only records the start point. Every later event draws a segment from
            // the previous point, so a stroke becomes a chain of lines.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
                canvas.drawLine(lastX, lastY, event.getX(), event.getY(), pen);
            lastX = event.getX();
            lastY = event.getY();
            // Requests a redraw so that onDraw copies the updated bitmap to the screen.
            invalidate();
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Colour items get ids 0 to getColorCount() - 1, titled by their colour strings. With six
        // colours the ids are 0 to 5, well clear of MENU_SAVE at 100.
        for (int i = 0; i < DoodleElement.getColorCount(); i++)
            menu.add(0, i, 0, element.getColor(i));
        menu.add(0, MENU_SAVE, 0, R.string.button_label_ok);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every id other than MENU_SAVE is taken as a colour index.
        if (item.getItemId() == MENU_SAVE)
            save();
        else
            setPen(item.getItemId());
        return true;
    }

    final void save()
    {
        // A failed write is only logged; the element is still returned and the activity still
        // finishes.
        if (!element.writeBitmap(bitmap))
            Log.warn("DoodleEdit", "image not written");
        setResult(RESULT_OK, new Intent().putExtra("doodle", element.serialize(0).toBundle()));
        finish();
    }
}
