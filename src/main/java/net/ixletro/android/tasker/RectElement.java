package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Rectangle drawn from an ImageSource; also the background of every element.
 */
public final class RectElement extends BaseElement implements ElementInterface
{
    private static final int[] ids = { 69, 81, 342 };

    private static final EventType[] eventTypes = { EventType.Click, EventType.LongClick, EventType.Stroke };

    private static final ElementDefaults defaultAttributes = new ElementDefaults(4, 1, 1205, "sename:1", 0);

    private ImageSource source = new ImageSource();

    public RectElement()
    {
        super(WidgetType.RECT);
    }

    public RectElement(AttributeBundle b)
    {
        super(WidgetType.RECT, b, "RectElement", 1);
        if (b.has("style"))
            source = new ImageSource(b.getBundle("style"));
    }

    public RectElement(ImageSource source)
    {
        this();
        this.source = source;
    }

    public final ImageSource getImageSource()
    {
        return source;
    }

    @Override
    public final boolean replaceText(String was, String is)
    {
        return source.replaceText(was, is) | super.replaceText(was, is);
    }

    @Override
    public final View createView(Context context, int flags)
    {
        return new View(context);
    }

    @Override
    public final View getView()
    {
        return getDisplay();
    }

    @Override
    public final String getText(Context context)
    {
        return null;
    }

    @Override
    protected final void updateDisplay(Context context, String scenePath, int flags)
    {
        Bitmap bm = source.loadBitmap(context, getWidth(), getHeight(), scene == null ? new BitmapFactory.Options() : scene.getImageOptions());
        getDisplay().setBackground(bm == null ? null : new BitmapDrawable(context.getResources(), bm));
    }

    @Override
    public final void bindListeners(ElementEventListener listener, FilterRegistry filters)
    {
        boolean used = setClickHandler(getDisplay(), filters, listener);
        setStrokeHandler(getDisplay(), filters, listener, used);
    }

    @Override
    public final BaseElement duplicate(boolean cloneTasks)
    {
        return new RectElement(serialize(0));
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle("RectElement", 1);
        saveTo(ab, flags);
        AttributeBundle style = new AttributeBundle("ImageSource", 1);
        source.saveTo(style);
        ab.putBundle("style", style);
        return ab;
    }

    @Override
    public final String[] getDisplayNames(Resources r, int index)
    {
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
    protected final ElementDefaults getDefaults()
    {
        return defaultAttributes;
    }
}
