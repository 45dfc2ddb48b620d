/*
 * Defines the web page element, a WebView. On each update it loads arg 2 as inline data, as a
 * local file, or as a URL, chosen by the LoadMode ordinal in arg 1. Link taps and finished loads
 * become LinkClick and PageLoaded events carrying %url, but only when a filter for that event is
 * registered. Saves use bundle version 2, and copies are made through serialize and the bundle
 * constructor.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * Web page element; arg 1 is its LoadMode and arg 2 the URI, file or HTML text.
 */
public final class WebElement extends BaseElement implements ElementInterface
{

    private static final EventType[] eventTypes = { EventType.LinkClick, EventType.PageLoaded };

    /**
     * 1 the LoadMode ordinal, 2 the URI, file or HTML text, 3 whether arg 2 is HTML.
     */
    private static final ElementDefaults defaultAttributes =
        new ElementDefaults(4, 1,  1205, "sename:1" , 0,
                            0,  1160, ""         , 0,
                            1,   824, "t:1:?"    , 0,
                            3,    -1, ""         , 0);

    /**
     * The code names no label for either event.
     */
    private static final int[] ids = { -1, -1 };

    public WebElement()
    {
        super(WidgetType.WEB);
    }

    public WebElement(AttributeBundle b)
    {
        super(WidgetType.WEB, b, "WebElement", 2);
    }

    public static String[] getModeNames(Resources res)
    {
        // Names come in LoadMode's declaration order, so a spinner position equals the ordinal
        // that setMode stores and updateDisplay reads back.
        return Utils.names(LoadMode.values());
    }

    public final void setMode(LoadMode mode)
    {
        setArgInt(1, mode.ordinal());
    }

    public final void setText(String text)
    {
        setArgText(2, text);
    }

    public final void setHtmlMode(boolean on)
    {
        setBoolArg(3, on);
    }

    @Override
    public final View createView(Context context, int flags)
    {
        return new WebView(context);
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
        WebView web = (WebView) getDisplay();
        // Arg 2 goes through expandIfVariable once, and all three modes then use the same result.
        String text = expandIfVariable(context, getArgText(2), null);
        // A stored ordinal outside LoadMode's range throws here, before anything is loaded.
        switch (LoadMode.values()[getArgInt(1)])
        {
            case Direct:
                // No base URL is given. Arg 3 chooses whether the text is rendered as HTML or
                // shown as plain text, and the text is declared as UTF-8.
                web.loadDataWithBaseURL(null, text, getBoolArg(3).getValue() ? "text/html" : "text/plain", "utf-8", null);
                break;
            case File:
                web.loadUrl(Uri.fromFile(new File(text)).toString());
                break;
            default:
                // Every other mode loads the text as a URL. An empty text starts no load, so the
                // current page stays.
                if (text.length() > 0)
                    web.loadUrl(text);
                break;
        }
    }

    @Override
    public final void bindListeners(ElementEventListener listener, FilterRegistry filters)
    {
        ((WebView) getDisplay()).setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // With no LinkClick filter, returning false lets the WebView follow the link
                // itself, and nothing is fired.
                if (!filters.hasFilter(EventType.LinkClick))
                    return false;
                LinkClickFilter filter = (LinkClickFilter) filters.getFilter(EventType.LinkClick);
                // A link that misses the filter's wildcard pattern is also left to the WebView and
                // fires nothing. When the filter has no pattern, every link goes on to fire.
                if (filter.hasUrlPattern() && !Wildcards.matches(filter.getUrlPattern(), url))
                    return false;
                fireEvent(listener, EventType.LinkClick, new ReplacementVariable("%url", url));
                // After the event fires, passes decides the page. When it passes, false lets the
                // WebView load the link as well; otherwise true keeps the current page.
                return !filter.passes();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The PageLoaded event also fires for loads that updateDisplay starts, as long as
                // a PageLoaded filter is registered.
                if (filters.hasFilter(EventType.PageLoaded))
                    fireEvent(listener, EventType.PageLoaded, new ReplacementVariable("%url", url));
            }
        });
    }

    @Override
    public final BaseElement duplicate(boolean cloneTasks)
    {
        // Copies by writing with flags 0 and reading the bundle back, the same path a saved
        // element takes.
        return new WebElement(serialize(0));
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        // version 2: BaseElement moves a version 1 bundle's arg 1 (the URI) to arg 2
        AttributeBundle ab = new AttributeBundle("WebElement", 2);
        saveTo(ab, flags);
        return ab;
    }

    @Override
    public final String[] getDisplayNames(Resources r, int index)
    {
        // Only arg 1 has a list of names; every other arg returns null.
        return index == 1 ? getModeNames(r) : null;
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
