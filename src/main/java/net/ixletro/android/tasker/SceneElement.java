/*
 * Keeps a map element's state but draws no map. Markers are point and text pairs; control moves
 * the position to a given point or to a named marker, or sets the zoom. The view is a plain light
 * grey area. No listeners are bound, so the two map events it lists never fire. duplicate works by
 * serializing, so the copy keeps only what serialize writes.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Map element (the MAP kind). Stand-in: no map renderer can be had, so the element shows a plain
 * grey area and raises no map events. It keeps the markers, the point it is moved to and the zoom
 * that the map actions set.
 */
public final class SceneElement extends BaseElement implements ElementInterface
{

    /**
     * Matched by index with ids.
     */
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

    /**
     * addMarker always stores two entries, so m[0] is the point string and m[1] the text.
     */
    private final List markers = new ArrayList(); // String[] { lat,long, text }
    private String position = "";
    private int zoom = 15;

    public static String[] getModeNames(Resources res)
    {
        // res is not used; the names come straight from MapControlMode.
        return Utils.names(MapControlMode.values());
    }

    public final void addMarker(String latLong, String text)
    {
        // Duplicates are allowed, and deleting by text removes every copy.
        markers.add(new String[] { latLong, text });
    }

    /**
     * Each of the point and the text that is given must match; neither given matches every marker.
     */
    public final void deleteMarkers(String latLong, String text)
    {
        for (Iterator i = markers.iterator(); i.hasNext();)
        {
            String[] m = (String[]) i.next();
            // For example, ("", "home") removes every marker whose text is home, and ("", "")
            // removes all markers.
            if ((latLong.length() == 0 || latLong.equals(m[0])) && (text.length() == 0 || text.equals(m[1])))
                i.remove();
        }
    }

    public final List getMarkers()
    {
        // This is the live list, so any change a caller makes changes the element.
        return markers;
    }

    /**
     * value is a marker's text, a point or a zoom (empty for 15), as mode says; false when it
     * names no marker or is no number.
     */
    public final boolean control(MapControlMode mode, String value)
    {
        switch (mode)
        {
            case MoveToPoint:
            case MoveToPointAnimated:
                // The point is stored as given, without any check.
                position = value;
                return true;
            case SetZoom:
                // If parseInteger gives null, the zoom is left unchanged; the value's range is not
                // checked.
                Integer z = value.length() == 0 ? Integer.valueOf(15) : AppUtils.parseInteger(value);
                if (z == null)
                    return false;
                zoom = z.intValue();
                return true;
            default:
                // Every other mode looks up a marker by its text, and the first match wins when
                // several markers share that text.
                for (Object o : markers)
                    if (((String[]) o)[1].equals(value))
                    {
                        position = ((String[]) o)[0];
                        return true;
                    }
                return false;
        }
    }

    public final String getPosition()
    {
        return position;
    }

    public final int getZoom()
    {
        return zoom;
    }

    @Override
    public final View createView(Context context, int flags)
    {
        // A plain view; updateDisplay gives it its grey background.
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
