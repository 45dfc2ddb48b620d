package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

/**
 * Web page element; arg 1 is its LoadMode and arg 2 the URI, file or HTML text.
 */
public final class WebElement extends BaseElement implements ElementInterface
{

    private static final EventType[] eventTypes = { EventType.LinkClick, EventType.PageLoaded };

    public WebElement()
    {
        super(WidgetType.WEB);
    }

    public WebElement(AttributeBundle b)
    {
        super(WidgetType.WEB, b, "WebElement", 1);
    }

    public static String[] getModeNames(Resources res)
    {
        throw new UnsupportedOperationException("gap: WebElement.getModeNames");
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
        throw new UnsupportedOperationException("gap: WebElement.updateDisplay");
    }

    @Override
    public final void bindListeners(ElementEventListener listener, FilterRegistry filters)
    {
        throw new UnsupportedOperationException("gap: WebElement.bindListeners");
    }

    @Override
    public final BaseElement duplicate(boolean cloneTasks)
    {
        return new WebElement(serialize(0));
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle("WebElement", 1);
        saveTo(ab, flags);
        return ab;
    }

    @Override
    public final String[] getDisplayNames(Resources r, int index)
    {
        throw new UnsupportedOperationException("gap: WebElement.getDisplayNames");
    }

    @Override
    public final EventType[] getEventTypes()
    {
        return eventTypes;
    }

    @Override
    public final int[] getIds()
    {
        throw new UnsupportedOperationException("gap: WebElement.getIds");
    }

    @Override
    protected final ElementDefaults getDefaults()
    {
        throw new UnsupportedOperationException("gap: WebElement.getDefaults");
    }
}
