package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Oval shape element.
 */
public final class OvalElement extends BaseElement implements ElementInterface
{
    private static final int[] ids = { 69, 81, 342 };

    private static final EventType[] eventTypes = { EventType.Click, EventType.LongClick, EventType.Stroke };

    public OvalElement()
    {
        super(WidgetType.OVAL);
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
        throw new UnsupportedOperationException("gap: OvalElement.updateDisplay");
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
        throw new UnsupportedOperationException("gap: OvalElement.getDisplayNames");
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
        throw new UnsupportedOperationException("gap: OvalElement.getDefaults");
    }
}
