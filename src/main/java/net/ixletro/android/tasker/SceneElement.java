package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Map element (the MAP kind).
 */
public final class SceneElement extends BaseElement implements ElementInterface
{

    private static final EventType[] eventTypes = { EventType.MapClick, EventType.MapLongClick };

    public SceneElement()
    {
        super(WidgetType.MAP);
    }

    public SceneElement(AttributeBundle b)
    {
        super(WidgetType.MAP, b, "SceneElement", 1);
    }

    public static String[] getModeNames(Resources res)
    {
        throw new UnsupportedOperationException("gap: SceneElement.getModeNames");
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
        throw new UnsupportedOperationException("gap: SceneElement.updateDisplay");
    }

    @Override
    public final void bindListeners(ElementEventListener listener, FilterRegistry filters)
    {
        throw new UnsupportedOperationException("gap: SceneElement.bindListeners");
    }

    @Override
    public final BaseElement duplicate(boolean cloneTasks)
    {
        return new SceneElement(serialize(0));
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle("SceneElement", 1);
        saveTo(ab, flags);
        return ab;
    }

    @Override
    public final String[] getDisplayNames(Resources r, int index)
    {
        throw new UnsupportedOperationException("gap: SceneElement.getDisplayNames");
    }

    @Override
    public final EventType[] getEventTypes()
    {
        return eventTypes;
    }

    @Override
    public final int[] getIds()
    {
        throw new UnsupportedOperationException("gap: SceneElement.getIds");
    }

    @Override
    protected final ElementDefaults getDefaults()
    {
        throw new UnsupportedOperationException("gap: SceneElement.getDefaults");
    }
}
