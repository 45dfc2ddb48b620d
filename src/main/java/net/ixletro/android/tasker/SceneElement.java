package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

/**
 * Map element (the MAP kind). Stand-in: no map renderer can be had, so the element shows a plain
 * grey area and raises no map events.
 */
public final class SceneElement extends BaseElement implements ElementInterface
{

    private static final EventType[] eventTypes = { EventType.MapClick, EventType.MapLongClick };

    private static final ElementDefaults defaultAttributes = new ElementDefaults(4, 1, 1205, "sename:1", 0);

    /**
     * The code names no label for either event.
     */
    private static final int[] ids = { -1, -1 };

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
        // the map stand-in offers no controls
        return null;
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
        // No map library can be had: the stand-in shows a plain grey area.
        getDisplay().setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public final void bindListeners(ElementEventListener listener, FilterRegistry filters)
    {
        // the stand-in has no map points to report, so MapClick and MapLongClick never come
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
