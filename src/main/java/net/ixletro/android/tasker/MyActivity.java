/*
 * Base editor activity that keeps a reference to its content scroller, which subclasses set
 * through setScroller.
 */
package net.ixletro.android.tasker;

import android.app.Activity;

/**
 * Base of the editors: an Activity that knows the scroll view holding its content.
 */
public abstract class MyActivity extends Activity
{
    protected MyScrollView scroller = null;

    protected final void setScroller(MyScrollView scroller)
    {
        this.scroller = scroller;
    }
}
