/*
 * Defines the plain text element of a scene. It is a bare TextView whose text, size and colour
 * TextualElement.finishUpdate applies, and it reports click, long click and stroke events. Arg 6
 * switches it to scrolling through its ScrollMode. Copies and saves both go through serialize and
 * the bundle constructor, so a duplicate carries exactly what the bundle keeps.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

/**
 * Text element; arg 6 holds its ScrollMode ordinal.
 */
public final class TextElement extends TextualElement implements ElementInterface
{
    /**
     * Holds one entry for each entry of eventTypes, in the same order, as WebElement's pair of
     * entries matches its two events.
     */
    private static final int[] ids = { 69, 81, 342 };

    private static final EventType[] eventTypes = { EventType.Click, EventType.LongClick, EventType.Stroke };

    /**
     * Args 0-5 as the other textual kinds; 6 the ScrollMode ordinal. The code names no label for 6.
     */
    private static final ElementDefaults defaultAttributes =
        new ElementDefaults(4, 1,  1205, "sename:1"      , 0,
                            1,   957, "w:1:?"         , 0,
                            0,   196, "6:160:16"      , 0,
                            0,  1711, "0:200:0100"    , 0,
                            1,   988, "col:1:?"       , 0,
                            0,  1106, ""              , 0,
                            0,    -1, ""              , 0);

    public TextElement()
    {
        super(WidgetType.TEXT);
        // A new element starts with opaque black text (#AARRGGBB form). The colour is arg 4, which
        // finishUpdate expands and parses.
        setArgText(4, "#FF000000");
    }

    public TextElement(AttributeBundle b)
    {
        // Reads a bundle written by serialize. The prefix and version given here must match the
        // ones serialize writes, so the base class can recognise and upgrade older bundles.
        super(WidgetType.TEXT, b, "TextElement", 2);
    }

    public static String[] getOptionNames(Resources res)
    {
        // Lists TextChangeMode rather than ScrollMode. Utils.names keeps declaration order, so
        // spinner position 0 is Replace and 1 is Append.
        return Utils.names(TextChangeMode.values());
    }

    @Override
    public final String[] getDisplayNames(Resources r, int index)
    {
        // Only arg 6 has a list of its own here. Other indices fall back to the textual base,
        // which gives the icon positions for arg 5 and null otherwise.
        if (index != 6)
            return super.getDisplayNames(r, index);
        return Utils.names(ScrollMode.values());
    }

    public final TextView getTextView()
    {
        return (TextView) getDisplay();
    }

    public final void updateText(String text, TextChangeMode mode)
    {
        // Append concatenates onto the stored arg 1. For example, stored "ab" and text "c" become
        // "abc", while Replace would store just "c".
        setTextValue(mode == TextChangeMode.Append ? getArgText(1) + text : text);
    }

    public final ScrollMode getScrollMode()
    {
        // The ordinal stored by setScrollMode indexes values(). A stored number outside 0 to
        // length-1 throws ArrayIndexOutOfBoundsException.
        return ScrollMode.values()[getArgInt(6)];
    }

    public final void setScrollMode(ScrollMode mode)
    {
        setArgInt(6, mode.ordinal());
    }

    @Override
    protected final boolean needsScroll()
    {
        // Only ScrollMode.Scroll answers true, and every other mode answers false.
        return getScrollMode() == ScrollMode.Scroll;
    }

    @Override
    public final View createView(Context context, int flags)
    {
        // The view starts empty. Text, size and colour are applied later in updateDisplay through
        // finishUpdate.
        return new TextView(context);
    }

    @Override
    public final View getView()
    {
        return getDisplay();
    }

    @Override
    protected final void updateDisplay(Context context, String scenePath, int flags)
    {
        // The text kind has nothing of its own to show, so only the shared text, size and colour
        // step runs.
        finishUpdate(context);
    }

    @Override
    public final void bindListeners(ElementEventListener listener, FilterRegistry filters)
    {
        // The result of setClickHandler is handed to setStrokeHandler on the same view, so these
        // two calls must stay in this order.
        boolean used = setClickHandler(getDisplay(), filters, listener);
        setStrokeHandler(getDisplay(), filters, listener, used);
    }

    @Override
    public final BaseElement duplicate(boolean cloneTasks)
    {
        // Builds the copy from a fresh bundle written with flags 0 and read back through the
        // bundle constructor. This is the same path a saved element takes.
        return new TextElement(serialize(0));
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        // version 2: BaseElement turns a version 1 bundle's bool arg 6 into the ScrollMode
        AttributeBundle ab = new AttributeBundle("TextElement", 2);
        saveTo(ab, flags);
        return ab;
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
