/*
 * Keeps an ImageSource as the real style and mirrors three of its settings into editor args: the
 * border width as a PaddingWidth index, the fill colour and the stroke colour. showStyle copies
 * style to args and records what it wrote; getImageSource copies back only the args that differ
 * from that record and then syncs again. Drawing loads a bitmap from the style at the element's
 * size and sets it as the background of a plain View.
 */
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
    /**
     * This array and eventTypes are returned as they are by getIds and getEventTypes, so every
     * caller sees the same instances.
     */
    private static final int[] ids = { 69, 81, 342 };

    private static final EventType[] eventTypes = { EventType.Click, EventType.LongClick, EventType.Stroke };

    /**
     * As OvalElement's: 1 the PaddingWidth ordinal, 2 the fill, 3 the border's colour. They show the
     * style to SceneEditElement, and what it changes goes back into the style.
     */
    private static final ElementDefaults defaultAttributes =
        new ElementDefaults(4, 1,  1205, "sename:1" , 0,
                            0,    25, ""         , 0,
                            1,  1416, "col:1"    , 0,
                            1,  1316, "col:1:?"  , 0);

    private ImageSource source = new ImageSource();

    // the args as showStyle set them
    private int shownWidth;
    private String shownFill, shownStroke;

    public RectElement()
    {
        super(WidgetType.RECT);
        // Every constructor ends with showStyle, so the args match the style from the start.
        showStyle();
    }

    public RectElement(AttributeBundle b)
    {
        super(WidgetType.RECT, b, "RectElement", 1);
        if (b.has("style"))
            source = new ImageSource(b.getBundle("style"));
        showStyle();
    }

    public RectElement(ImageSource source)
    {
        super(WidgetType.RECT);
        this.source = source;
        showStyle();
    }

    private void showStyle()
    {
        // The border size is divided by 3 and capped at the last PaddingWidth index; if there were
        // four widths, border 6 would give index 2 and border 30 would give 3.
        shownWidth = Math.min(source.getBorderSize() / 3, PaddingWidth.values().length - 1);
        shownFill = source.getFillColour();
        shownStroke = source.getStrokeColour();
        setArgInt(1, shownWidth);
        setArgText(2, shownFill);
        setArgText(3, shownStroke);
    }

    /**
     * What was changed in the args since showStyle (in the editor) is taken into the style first.
     */
    public final ImageSource getImageSource()
    {
        // Only changed args are written back, so an untouched width arg doesn't replace a border
        // size that the division by 3 would not give back exactly.
        if (getArgInt(1) != shownWidth)
            source.setBorderSize(PaddingWidth.values()[getArgInt(1)].getUnits());
        if (!getArgText(2).equals(shownFill))
            source.setFillColour(getArgText(2));
        if (!getArgText(3).equals(shownStroke))
            source.setStrokeColour(getArgText(3));
        // Recording the new values means the next call sees no change unless the args are edited
        // again.
        showStyle();
        return source;
    }

    @Override
    public final boolean replaceText(String was, String is)
    {
        // A non-short-circuit OR, so both the style and the base element get the replacement even
        // when the first one already changed something.
        return getImageSource().replaceText(was, is) | super.replaceText(was, is);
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
        // Without a scene, default decoding options are used; otherwise the scene's shared
        // options.
        Bitmap bm = getImageSource().loadBitmap(context, getWidth(), getHeight(), scene == null ? new BitmapFactory.Options() : scene.getImageOptions());
        // A null bitmap clears the background rather than keeping the old one.
        getDisplay().setBackground(bm == null ? null : new BitmapDrawable(context.getResources(), bm));
    }

    @Override
    public final void bindListeners(ElementEventListener listener, FilterRegistry filters)
    {
        boolean used = setClickHandler(getDisplay(), filters, listener);
        // Whether the click handler was set is passed on to the stroke handler.
        setStrokeHandler(getDisplay(), filters, listener, used);
    }

    @Override
    public final BaseElement duplicate(boolean cloneTasks)
    {
        // Duplicated through a serialize round trip, so only saved state is carried over.
        return new RectElement(serialize(0));
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle("RectElement", 1);
        saveTo(ab, flags);
        AttributeBundle style = new AttributeBundle("ImageSource", 1);
        // Going through getImageSource folds pending arg edits into the style before it is saved.
        getImageSource().saveTo(style);
        ab.putBundle("style", style);
        return ab;
    }

    @Override
    public final String[] getDisplayNames(Resources r, int index)
    {
        // Only arg 1, the width, has named choices.
        return index == 1 ? PaddingWidth.getNames() : null;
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
