package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

/**
 * Text element; arg 6 holds its ScrollMode ordinal.
 */
public final class TextElement extends BaseElement2 implements ElementInterface
{
    private static final int[] ids = { 69, 81, 342 };

    private static final EventType[] eventTypes = { EventType.Click, EventType.LongClick, EventType.Stroke };

    public TextElement()
    {
        super(WidgetType.TEXT);
    }

    public TextElement(AttributeBundle b)
    {
        super(WidgetType.TEXT, b, "TextElement", 1);
    }

    public static String[] getOptionNames(Resources res)
    {
        throw new UnsupportedOperationException("gap: TextElement.getOptionNames");
    }

    public final TextView getTextView()
    {
        return (TextView) getDisplay();
    }

    public final void updateText(String text, TextChangeMode mode)
    {
        setTextValue(mode == TextChangeMode.Append ? getArgText(1) + text : text);
    }

    public final ScrollMode getScrollMode()
    {
        return ScrollMode.values()[getArgInt(6)];
    }

    public final void setScrollMode(ScrollMode mode)
    {
        setArgInt(6, mode.ordinal());
    }

    @Override
    protected final boolean needsScroll()
    {
        return getScrollMode() == ScrollMode.Scroll;
    }

    @Override
    public final View createView(Context context, int flags)
    {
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
        finishUpdate(context);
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
        return new TextElement(serialize(0));
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle("TextElement", 1);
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
        throw new UnsupportedOperationException("gap: TextElement.getDefaults");
    }
}
