/*
 * Backs an image element with an ImageView whose picture lives in a file named by the path in
 * attribute 1. initPath picks a random name under cache/doodles on the SD card, writeBitmap stores
 * a bitmap there as PNG, and updateDisplay reads it back through getBitmap. Six colour strings in
 * mColors are saved under keys c1 to c6 by serialize and read back by the bundle constructor.
 * Argument 2 holds the alpha that sets the view's opacity, halved while pressed. duplicate gives
 * the copy its own file and copies the image bytes into it.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Random;

public final class DoodleElement extends BaseElement implements ElementInterface
{
    /**
     * Entry i names the bundle key for mColors[i]. Both arrays have six entries, and getColorCount
     * reports this length.
     */
    private static final String[] colorKeys = { "c1", "c2", "c3", "c4", "c5", "c6" };

    private static final int[] ids = { 69, 81, 342 };

    private static final EventType[] eventTypes = {
        EventType.Click,
        EventType.LongClick,
        EventType.Stroke,
    };

    protected static final ElementDefaults defaultAttributes =
        new ElementDefaults(4, 1,  1205, "sename:1"   ,
                            0, 4,   670, ""        ,
                            0, 0,  1104, "0:255:255"         , 0);

    /**
     * Defaults for new elements. The bundle constructor overwrites all six entries.
     */
    private String[] mColors = { "#aaFFFFFF", "#aacc0000", "#aa00cc00", "#aa0000cc", "#aaffc600", "#aaFF7c00" };

    public DoodleElement()
    {
        super(WidgetType.DOODLE);
        // Only new elements get a fresh random path here; elements built from a bundle keep the
        // stored path.
        initPath();

        // Starts alpha at 255. Pressing halves it to 127.
        setArgInt(2, 255);
    }

    public DoodleElement(AttributeBundle serializable)
    {
        super(WidgetType.DOODLE, serializable, getElementName(), getVersion());
        
        for (int i = 0; i < colorKeys.length; i++)
            mColors[i] = serializable.getString(colorKeys[i]);
    }

    public final static int getColorCount()
    {
        return colorKeys.length;
    }

    @Override
    public final View createView(Context context, int id)
    {
        return new ImageView(context);
    }

    public static String getElementName()
    {
        return "DoodleElement";
    }

    public static int getVersion()
    {
        return 1;
    }

    @Override
    protected final boolean showPressed()
    {
        ((ImageView)(getDisplay())).setAlpha(AppUtils.toAlpha(Math.max(0, getArgInt(2) / 2)));
        // With alpha 255 the pressed view uses 255 / 2 = 127, and a negative stored value is
        // clamped to 0. Returning true has FakeClickListener call clearPressed 130 ms later, which
        // restores the full stored alpha.
        return true;
    }

    @Override
    protected final void clearPressed()
    {
        ((ImageView)(getDisplay())).setAlpha(AppUtils.toAlpha(getArgInt(2)));
    }

    public final void setAlphaValue(int a)
    {
        setArgInt(2, a);
    }

    public final Bitmap getBitmap(Context context, int maxWidth, int maxHeight)
    {
        Bitmap bitmap;

        try
        {
            // Any failure while loading is logged and turned into null, which updateDisplay treats
            // as no new image.
            bitmap = getAttribute(1).getBitmap(context, maxWidth, maxHeight, "WED.getBitmap");
        }
        catch (Exception e)
        {
            Log.debug("WED", "getBitmap", e);
            bitmap = null;
        }

        return bitmap;
    }

    public final Attribute getBitmapProperty()
    {
        return getAttribute(1);
    }

    public final void setColor(int num, String color)
    {
        // num must be from 0 to getColorCount() - 1, or the array access throws.
        mColors[num] = color;
    }

    public final String getColor(int num)
    {
        return mColors[num];
    }

    public final int getAlpha()
    {
        return getArgInt(2);
    }

    // picks a random file name in the doodle cache directory
    private void initPath()
    {
        Attribute nameAttr = getAttribute(1);
        // Random.nextInt spans the whole int range, so the name may begin with a minus sign.
        String name = String.valueOf((new Random()).nextInt()) + ".bmp";
    
        File sdCardDir = AppUtils.getSdCardDir();
        File cache = null;
        if (sdCardDir == null)
            Log.info("WED", "failed to get SD dir");
        else
        {
            cache = new File(sdCardDir, "cache/doodles");
            // If the SD directory or the cache folder cannot be had, the path attribute keeps
            // whatever value it already held.
            if (!AppUtils.ensureDirectory(cache, true))
                cache = null;
        }

        if (cache != null)
            nameAttr.setPath(new File(cache, name).toString());
    }

    private File getFile()
    {
        Attribute nameAttr = getAttribute(1);
        // Null when no path is set. writeBitmap then logs and returns false.
        return nameAttr.getPath() == null ? null : new File(nameAttr.getPath());
    }

    @Override
    public final String getText(Context context)
    {
        // Returns the image file path, not any visible text.
        return getAttribute(1).getPath();
    }

    @Override
    public final BaseElement duplicate(boolean cloneTasks)
    {
        // Order matters: the serialized copy first carries this element's path, initPath then
        // gives it a new one, and only then are this file's bytes copied into the copy's file.
        DoodleElement element = new DoodleElement(serialize(0));
        element.initPath();
        AppUtils.copyFile(getFile(), element.getFile());
        return element;
    }

    @Override
    public final void updateDisplay(Context context, String s, int flags)
    {
        ImageView iv = (ImageView)(getDisplay());

        iv.setMaxHeight(getHeight());
        iv.setMaxWidth(getWidth());
        // FIT_XY stretches the picture to fill the view's bounds without keeping its aspect ratio.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setAlpha(AppUtils.toAlpha(getArgInt(2)));

        Bitmap bitmap = getBitmap(context, getWidth(), getHeight());
        // A null bitmap keeps whatever image the view already shows.
        if (bitmap != null)
            iv.setImageBitmap(bitmap);
    }

    @Override
    public final void bindListeners(ElementEventListener listener,
                                    FilterRegistry filters)
    {
        // Both handlers attach to the same view, and the boolean from setClickHandler is passed on
        // to setStrokeHandler.
        boolean used = super.setClickHandler(getDisplay(), filters, listener);
        super.setStrokeHandler(getDisplay(), filters, listener, used);
    }

    public final boolean writeBitmap(Bitmap bitmap)
    {
        boolean result = false;
        if (bitmap == null)
            Log.info("WED", "writeBitmap: null bitmap");
        else
        {
            File file = getFile();
            if (file == null)
                Log.info("WED", "writeBitmap: null path");
            else
                result = BitmapWriter.write(bitmap, file, ImageFormat.PNG, 100);
        }

        return result;
    }

    @Override
    public final String[] getDisplayNames(Resources resources, int which)
    {
        // No argument of this element has display names, so null is returned for every index.
        return null;
    }

    @Override
    public final EventType[] getEventTypes()
    {
        return eventTypes;
    }

    @Override
    public final int[] getIds()
    {
        return ids;
    }

    @Override
    public final ElementDefaults getDefaults()
    {
        return DoodleElement.defaultAttributes;
    }

    @Override
    public final View getView()
    {
        return getDisplay();
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle(getElementName(), getVersion());
        super.saveTo(ab, flags);

        // The colours are written after the base attributes, using the same key order as the
        // bundle constructor.
        for (int i = 0; i < colorKeys.length; i++)
            ab.putString(colorKeys[i], mColors[i]);
        
        return ab;
    }
}
