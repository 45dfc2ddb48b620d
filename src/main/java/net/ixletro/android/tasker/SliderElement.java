package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.SeekBar;

/**
 * Slider element; moving it raises ValueSelected.
 */
public final class SliderElement extends BaseElement implements ElementInterface
{
    private static final int[] ids = { 908 };

    private static final EventType[] eventTypes = { EventType.ValueSelected };

    public SliderElement()
    {
        super(WidgetType.SLIDER);
    }

    public SliderElement(AttributeBundle b)
    {
        super(WidgetType.SLIDER, b, "SliderElement", 1);
    }

    @Override
    public final View createView(Context context, int flags)
    {
        return new SeekBar(context);
    }

    @Override
    public final View getView()
    {
        return getDisplay();
    }

    @Override
    public final String getText(Context context)
    {
        return String.valueOf(((SeekBar) getDisplay()).getProgress());
    }

    @Override
    protected final void updateDisplay(Context context, String scenePath, int flags)
    {
        throw new UnsupportedOperationException("gap: SliderElement.updateDisplay");
    }

    @Override
    public final void bindListeners(ElementEventListener listener, FilterRegistry filters)
    {
        throw new UnsupportedOperationException("gap: SliderElement.bindListeners");
    }

    @Override
    public final BaseElement duplicate(boolean cloneTasks)
    {
        return new SliderElement(serialize(0));
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle("SliderElement", 1);
        saveTo(ab, flags);
        return ab;
    }

    @Override
    public final String[] getDisplayNames(Resources r, int index)
    {
        throw new UnsupportedOperationException("gap: SliderElement.getDisplayNames");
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
        throw new UnsupportedOperationException("gap: SliderElement.getDefaults");
    }
}
