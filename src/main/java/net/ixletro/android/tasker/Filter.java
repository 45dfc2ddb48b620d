package net.ixletro.android.tasker;

public abstract class Filter
{
    abstract public boolean passes();

    abstract public AttributeBundle serialize(int flags);

    /**
     * True while every setting is at its default, so serialize writes no keys.
     */
    abstract public boolean isEmpty();

    /**
     * Only LinkClick and Stroke have filter classes. Every other type yields null, which callers
     * must handle.
     */
    public static Filter create(EventType eventType)
    {
        Filter filter;

        switch (eventType)
        {
        case LinkClick:
            filter = new LinkClickFilter();
            break;

        case Stroke:
            filter = new StrokeFilter();
            break;

        default:
            filter = null;
            break;
        }

        return filter;
    }
}
