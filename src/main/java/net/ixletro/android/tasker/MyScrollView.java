/*
 * A ScrollView subclass with the two constructors needed to create it in code and from layout XML;
 * it adds no behaviour of its own.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The editors' content scroller, named in their layouts.
 */
public class MyScrollView extends ScrollView
{
    public MyScrollView(Context context)
    {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
