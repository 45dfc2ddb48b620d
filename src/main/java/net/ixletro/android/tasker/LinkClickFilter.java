/*
 * Holds link-click event settings: an optional URL pattern and a stop flag. passes depends only on
 * the stop flag and returns false when it is set; the URL pattern is stored, reported and saved
 * but not consulted there. serialize writes each setting only when it differs from its default,
 * and the bundle constructor reads only keys that are present. A save and reload therefore gives
 * the same settings, and an empty bundle gives the defaults.
 */
package net.ixletro.android.tasker;

import android.text.TextUtils;

public class LinkClickFilter extends Filter implements ElementInterface
{
    // url match pattern, null if unset
    private String urlPattern = null;

    // whether the event is stopped from passing further
    private boolean stopEvent = false;

    public LinkClickFilter()
    {
    }

    public LinkClickFilter(AttributeBundle ab)
    {
        if (ab.has("urlMatch"))
            urlPattern = ab.getString("urlMatch");

        if (ab.has("stopEvent"))
            stopEvent = ab.getBoolean("stopEvent");
    }

    @Override
    public final boolean passes()
    {
        return !stopEvent;
    }

    public static String getName()
    {
        return "LinkClickFilter";
    }

    public static int getVersion()
    {
        return 1;
    }

    public final void setUrlPattern(String pattern)
    {
        // TextUtils.isEmpty is true for both null and "", so either one clears the pattern and
        // hasUrlPattern turns false.
        if (TextUtils.isEmpty(pattern))
            urlPattern = null;
        else
            urlPattern = pattern;
    }

    public final void setStopEvent(boolean v)
    {
        stopEvent = v;
    }

    public final boolean isStopEvent()
    {
        return stopEvent;
    }

    @Override
    public final boolean isEmpty()
    {
        return urlPattern == null && !stopEvent;
    }

    public final boolean hasUrlPattern()
    {
        return urlPattern != null;
    }

    public final String getUrlPattern()
    {
        return urlPattern;
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle(getName(), getVersion());

        if (urlPattern != null)
            ab.putString("urlMatch", urlPattern);
        
        if (stopEvent)
            ab.putBoolean("stopEvent", stopEvent);
    
        return ab;
    }

}
