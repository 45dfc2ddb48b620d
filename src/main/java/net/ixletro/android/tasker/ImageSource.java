package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The look of a shape: fill and stroke colours, border width and corner radius. RectElement draws
 * with one, and an element's background is a RectElement.
 */
public final class ImageSource
{
    private String fillColour = "#FF000000";
    private String strokeColour = "#FFFFFFFF";
    private int borderSize = 0;
    private int cornerRadius = 0;

    public ImageSource()
    {
    }

    /**
     * Missing keys keep the defaults, which saveTo leaves out.
     */
    public ImageSource(AttributeBundle b)
    {
        if (b.has("fill"))
            fillColour = b.getString("fill");
        if (b.has("stroke"))
            strokeColour = b.getString("stroke");
        borderSize = b.getInt("border", 0);
        cornerRadius = b.getInt("radius", 0);
    }

    public final void saveTo(AttributeBundle b)
    {
        b.putString("fill", fillColour);
        b.putString("stroke", strokeColour);
        if (borderSize != 0)
            b.putInt("border", borderSize);
        if (cornerRadius != 0)
            b.putInt("radius", cornerRadius);
    }

    public final void setFillColour(String c)
    {
        fillColour = c;
    }

    public final void setStrokeColour(String c)
    {
        strokeColour = c;
    }

    public final void setBorderSize(int px)
    {
        borderSize = px;
    }

    public final void setCornerRadius(int px)
    {
        cornerRadius = px;
    }

    public final String getFillColour()
    {
        return fillColour;
    }

    public final String getStrokeColour()
    {
        return strokeColour;
    }

    public final int getBorderSize()
    {
        return borderSize;
    }

    public final int getCornerRadius()
    {
        return cornerRadius;
    }

    public final boolean replaceText(String was, String is)
    {
        boolean changed = false;
        if (fillColour.contains(was))
        {
            fillColour = fillColour.replace(was, is);
            changed = true;
        }
        if (strokeColour.contains(was))
        {
            strokeColour = strokeColour.replace(was, is);
            changed = true;
        }
        return changed;
    }

    /**
     * Colours that are variable references are expanded first. Null for an empty size.
     */
    public final Bitmap loadBitmap(Context context, int width, int height, BitmapFactory.Options options)
    {
        if (width <= 0 || height <= 0)
            return null;

        Bitmap bm = Bitmap.createBitmap(width, height, options.inPreferredConfig == null ? Bitmap.Config.ARGB_8888 : options.inPreferredConfig);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float inset = borderSize / 2f;
        RectF r = new RectF(inset, inset, width - inset, height - inset);

        paint.setColor(ColourUtils.parse(BaseElement.expandIfVariable(context, fillColour, null)));
        canvas.drawRoundRect(r, cornerRadius, cornerRadius, paint);
        if (borderSize > 0)
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderSize);
            paint.setColor(ColourUtils.parse(BaseElement.expandIfVariable(context, strokeColour, null)));
            canvas.drawRoundRect(r, cornerRadius, cornerRadius, paint);
        }
        return bm;
    }
}
