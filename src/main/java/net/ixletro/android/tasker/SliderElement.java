/*
 * A scene element drawn as a SeekBar whose position is argument 1 and whose range comes from
 * arguments 2 and 3. updateDisplay pushes the arguments into the bar. When a ValueSelected filter
 * exists, bindListeners writes the dragged value back into argument 1 and fires the event with the
 * old and new values. Serialization goes through an AttributeBundle named "SliderElement", version
 * 1, which the bundle constructor reads and duplicate reuses to copy.
 */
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

    /**
     * ValueSelected is the only event type offered, and it is the one bindListeners checks for.
     */
    private static final EventType[] eventTypes = { EventType.ValueSelected };

    /**
     * 1 the value, 2 minimum and 3 maximum, which the editor shows as 0 and 100 while unset. The
     * code names a label for the value only.
     */
    private static final ElementDefaults defaultAttributes =
        new ElementDefaults(4, 1,  1205, "sename:1"  , 0,
                            0,   824, ""          , 0,
                            0,    -1, ""          , 0,
                            0,    -1, ""          , 0);

    public SliderElement()
    {
        super(WidgetType.SLIDER);
        // A new slider starts at 0, the low end of the default range.
        setArgInt(1, 0);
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
        // Reads the live bar, not argument 1, so it reflects a drag before the drag ends and gets
        // stored.
        return String.valueOf(((SeekBar) getDisplay()).getProgress());
    }

    @Override
    protected final void updateDisplay(Context context, String scenePath, int flags)
    {
        SeekBar bar = (SeekBar) getDisplay();
        // The minimum and maximum are set before the progress, so the bar clamps the progress to
        // the new range; for example, min 10, max 50 and argument 70 show 50.
        bar.setMin(getArgument(2).hasValue() ? getArgInt(2) : 0);
        bar.setMax(getArgument(3).hasValue() ? getArgInt(3) : 100);
        bar.setProgress(getArgInt(1));
    }

    @Override
    public final void bindListeners(ElementEventListener listener, FilterRegistry filters)
    {
        // Without a filter no listener is set, so dragging moves only the bar and argument 1 keeps
        // its old value.
        if (filters.hasFilter(EventType.ValueSelected))
            ((SeekBar) getDisplay()).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                private int old;

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                    // Taken when the touch starts, so %old_val is the value from before the whole
                    // drag.
                    old = bar.getProgress();
                }

                // Intermediate steps are ignored; a drag is handled only when the touch ends, so
                // one drag fires one event.
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                    // Stored before firing, so argument 1 already holds the new value when the
                    // event goes out.
                    setArgInt(1, bar.getProgress());
                    fireEvent(listener, EventType.ValueSelected,
                              new ReplacementVariable("%old_val", old),
                              new ReplacementVariable("%new_val", bar.getProgress()));
                }
            });
    }

    @Override
    public final BaseElement duplicate(boolean cloneTasks)
    {
        // A serialize and rebuild with flags 0 makes the copy, so cloneTasks is not consulted
        // here.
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
