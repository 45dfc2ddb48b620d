/*
 * Per-element table of event filters held in two parallel lists, where eventTypes entry i goes
 * with filters entry i. addFilter appends to both lists so their indexes stay aligned. Lookups
 * return the first matching event type, so when a type is added twice the earliest filter wins. A
 * null filter can be added; hasFilter then reports true while getFilter returns null.
 */
package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FilterRegistry 
{
    final BaseElement element;
    private List<EventType> eventTypes;
    private List filters;

    public FilterRegistry(BaseElement element) 
    {
        this.element = element;
        eventTypes = new ArrayList<EventType>();
        filters = new ArrayList();
    }

    private int indexOf(EventType eventType) 
    {
        int index = 0;
        int found = -1;
        Iterator<EventType> eventTypesIterator = eventTypes.iterator();
        while (eventTypesIterator.hasNext()) 
        {
            // Enum constants are singletons, so identity comparison is enough here.
            if (eventTypesIterator.next() == eventType) 
            {
                found = index;
                break;
            } 
            else 
            {
                index++;
            }
        }
        return found;
    }

    public final void addFilter(EventType eventType, Filter filter)
    {
        eventTypes.add(eventType);
        filters.add(filter);
    }

    public final boolean hasFilter(EventType eventType) 
    {
        return indexOf(eventType) != -1;
    }

    public final Filter getFilter(EventType eventType) 
    {
        Filter filter = null;

        int index = indexOf(eventType);
        if (index == -1) 
        {
            // A missing type is logged and gives null; StrokeTouchListener checks for that null
            // before use.
            Log.warning("SE", "getFilter: no filter of type " + eventType.toString());
        } 
        else 
        {
            filter = (Filter)filters.get(index);
        }

        return filter;
    }
}
