/*
 * Decides whether a finger stroke fires a Stroke event. matches requires the length from distance
 * to reach minLength and, unless direction is Any, the sector from directionOf to equal the chosen
 * direction. Both take diffY as positive upward, which is how StrokeTouchListener supplies it.
 * Settings default to Any and 100 and are saved only when they differ from those. getLabels builds
 * one display label per StrokeDirection, in ordinal order.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

public class StrokeFilter extends Filter implements ElementInterface
{
    /**
     * Indexed by StrokeDirection ordinal, so it needs one entry per enum value, in enum order.
     */
    private static final int[] labelIds = { 
        1392, 
        379, 
        596, 
        1775, 
        1057, 
        379, 
        379, 
        596, 
        596 
    };

    /**
     * -1 means no second label. The four diagonal entries have one, which getLabels appends after
     * " & ".
     */
    private static final int[] secondaryLabelIds = { 
        -1, -1, -1, -1, -1, 
        1775,
        1057,
        1775,
        1057
    };

    private StrokeDirection direction = StrokeDirection.Any;
    private int minLength = 100;

    public StrokeFilter()
    {
    }

    public StrokeFilter(AttributeBundle ab)
    {
        // A missing dir gives Any, and a missing minLength gives 100. valueOf throws
        // IllegalArgumentException for a stored name that is not a StrokeDirection.
        direction = ab.has("dir") ? StrokeDirection.valueOf(ab.getString("dir")) : StrokeDirection.Any;
        minLength = ab.getInt("minLength", 100);
    }

    public static String[] getLabels(Resources r)
    {
        String sa[] = new String[StrokeDirection.values().length];
        for (int i = 0; i < sa.length; i++)
        {
            sa[i] = Strings.getString(r, labelIds[i], new Object[0]);
            if (secondaryLabelIds[i] != -1)
                sa[i] += " & " + Strings.getString(r, secondaryLabelIds[i], new Object[0]);
        }

        return sa;
    }

    public static String getName()
    {
        return "StrokeFilter";
    }

    public static int getVersion()
    {
        return 1;
    }
    
    public static int distance(float diffX, float diffY)
    {
        // The length is truncated, not rounded. (3, 4) gives 5, while (70, 70) gives 98.99 and so
        // 98, which fails the default minimum of 100.
        return (int)Math.sqrt(diffX*diffX + diffY*diffY);
    }

    public final void setMinLength(int v)
    {
        minLength = v;
    }

    public final void setDirection(StrokeDirection v)
    {
        direction = v;
    }

    public static StrokeDirection directionOf(float diffX, float diffY)
    {
        StrokeDirection d;

        double 
            ax = Math.abs(diffX), 
            ay = Math.abs(diffY),
            bx = ax * 2.0,
            by = ay * 2.0;
        
        
        // A stroke is vertical when abs(dy) is at least twice abs(dx). For example (30, 100) gives
        // 100 >= 60, so Up. (0, 0) also lands here and counts as Up.
        if (ay >= bx)
        {
            // north or south
            d = diffY >= 0 ? StrokeDirection.Up : StrokeDirection.Down;
        }    
        else 
        {
            // A stroke is horizontal when abs(dx) is at least twice abs(dy). For example (100,
            // -40) gives 40 < 200 and then 100 >= 80, so Right.
            if (ax >= by)
            {
                // east or west
                d = diffX >= 0 ? StrokeDirection.Right : StrokeDirection.Left;
            }
            else 
            {
                if ((ay > bx ) || 
                    (ax > by))
                {
                    d = StrokeDirection.Any;
                }
                else
                {
                    // ne, nw, sw or se
                    if (diffX >= 0)
                    {
                        // Both ratios are under 2 here. For example (50, 40) gives 40 < 100 and 50
                        // < 80, so UpRight.
                        if (diffY >= 0)
                            d = StrokeDirection.UpRight;
                        else
                            d = StrokeDirection.DownRight;
                    }
                    else
                    {
                        if (diffY <= 0)
                            d = StrokeDirection.DownLeft;
                        else
                            d = StrokeDirection.UpLeft;
                    }
                }
            }
        }

        return d;
    }

    public final int getDirectionIndex()
    {
        return direction.ordinal();
    }
    
    @Override
    public final boolean isEmpty()
    {
        // Applies the same two default checks that serialize uses to decide whether to write keys.
        return direction == StrokeDirection.Any && minLength == 100;
    }

    public final int getMinLength()
    {
        return minLength;
    }

    public final boolean matches(float diffX, float diffY)
    {
        boolean matches = false;

        int len = distance(diffX, diffY);
        // A stroke shorter than minLength never matches, even when direction is Any.
        if (len >= minLength)
        {
            StrokeDirection d = directionOf(diffX, diffY);
            matches = direction == StrokeDirection.Any || direction == d;
        }

        return matches;
    }

    @Override
    public final boolean passes()
    {
        // Stroke selection happens in matches, so this filter never blocks an event.
        return true;
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle(getName(), getVersion());
        if (direction != StrokeDirection.Any)
            ab.putString("dir", direction.toString());
        if (minLength != 100)
            ab.putInt("minLength", minLength);
        return ab;
    }


}
