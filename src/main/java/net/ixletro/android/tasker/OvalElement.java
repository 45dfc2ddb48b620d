/*
 * Scene element drawn as an oval: a plain View whose background is a GradientDrawable rebuilt from
 * the element's arguments on every updateDisplay. Arg 2 gives the fill, arg 1 a PaddingWidth
 * ordinal for the border width and arg 3 the border colour, and both colours go through variable
 * expansion before parsing. Saving and copying both go through serialize, so duplicate is a save
 * followed by a reload through the bundle constructor.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Oval shape element.
 */
public final class OvalElement extends BaseElement implements ElementInterface
{
    private static final int[] ids = { 69, 81, 342 };

    private static final EventType[] eventTypes = { EventType.Click, EventType.LongClick, EventType.Stroke };

    /**
     * Arg 1 the PaddingWidth ordinal, the border that SceneEditElement reads in its spinner; 2 the
     * fill colour; 3 the border's colour, shown with a border.
     */
    private static final ElementDefaults defaultAttributes =
        new ElementDefaults(4, 1,  1205, "sename:1" , 0,
                            0,    25, ""         , 0,
                            1,  1416, "col:1"    , 0,
                            1,  1316, "col:1:?"  , 0);

    public OvalElement()
    {
        super(WidgetType.OVAL);
        // A new oval starts with an opaque black fill in arg 2; an oval rebuilt from a bundle
        // takes its stored value instead.
        setArgText(2, "#FF000000");
    }

    public OvalElement(AttributeBundle b)
    {
        super(WidgetType.OVAL, b, "OvalElement", 1);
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
        GradientDrawable oval = new GradientDrawable();
        oval.setShape(GradientDrawable.OVAL);
        oval.setColor(ColourUtils.parse(expandIfVariable(context, getArgText(2), null)));
        // The stored ordinal picks the width, e.g. 2 is Medium, 6 units, which toPixels then
        // converts.
        int border = PaddingWidth.values()[getArgInt(1)].getUnits();
        // With None the width is 0, so no stroke is set and arg 3 is never read or expanded.
        if (border > 0)
            oval.setStroke(toPixels(border), ColourUtils.parse(expandIfVariable(context, getArgText(3), null)));
        getDisplay().setBackground(oval);
    }

    @Override
    public final void bindListeners(ElementEventListener listener, FilterRegistry filters)
    {
        boolean used = setClickHandler(getDisplay(), filters, listener);
        // Needs setClickHandler's result, so click handlers are bound first.
        setStrokeHandler(getDisplay(), filters, listener, used);
    }

    @Override
    public final BaseElement duplicate(boolean cloneTasks)
    {
        return new OvalElement(serialize(0));
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle("OvalElement", 1);
        saveTo(ab, flags);
        return ab;
    }

    @Override
    public final String[] getDisplayNames(Resources r, int index)
    {
        // Only arg 1 is a choice list; its names are the PaddingWidth values, whose ordinal
        // updateDisplay reads back from the same argument.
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
