/*
 * Holds what the text, text edit and button kinds share: the text in arg 1, its variable expansion
 * when shown, and pushing text, pixel size and parsed colour into the TextView once a subclass's
 * updateDisplay calls finishUpdate. Kinds that take input hook addWatcher, which setListeners
 * calls only after the view exists.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the textual kinds (TEXT, TEXTEDIT, BUTTON), which share args 1 (text), 2 (text size) and
 * 4 (text colour), and show them in a TextView.
 */
public abstract class TextualElement extends BaseElement
{
    public TextualElement(WidgetType k)
    {
        super(k);
    }

    public TextualElement(WidgetType k, AttributeBundle attrs, String prefix, int version)
    {
        super(k, attrs, prefix, version);
    }

    /**
     * With expand, variable references in the text are replaced by their values.
     */
    public final String getTextValue(Context context, boolean expand)
    {
        String text = getArgText(1);
        // A missing text reads as "" in both modes, so callers never receive null.
        if (text == null)
            return "";
        // Without expand, the stored text comes back exactly as written. For example, "%name"
        // stays "%name" instead of becoming the variable's value.
        return expand ? Variables.expandVariables(context, text, false, false, null) : text;
    }

    public final void setTextValue(String text)
    {
        setArgText(1, text);
    }

    /**
     * True once the view exists, which then holds the live text.
     */
    public final boolean hasText()
    {
        return getDisplay() != null;
    }

    @Override
    public String getText(Context context)
    {
        return getTextValue(context, true);
    }

    /**
     * Arg 5 is the icon position (MyButton's sides).
     */
    @Override
    public String[] getDisplayNames(Resources r, int index)
    {
        return index == 5 ? r.getStringArray(R.array.icon_positions) : null;
    }

    /**
     * The text-changed hook of kinds that take input; EditTextElement adds its watcher here.
     */
    public void addWatcher(ElementEventListener listener, FilterRegistry filters)
    {
    }

    @Override
    public void setListeners(ElementEventListener l, FilterRegistry f)
    {
        super.setListeners(l, f);
        // Before the view is created there is nothing to attach a watcher to. The base listeners
        // are always set first, and the watcher is added only once getDisplay is non-null.
        if (getDisplay() != null)
            addWatcher(l, f);
    }

    /**
     * Shows text, size and colour in the view after a kind has done its own part.
     */
    protected final void finishUpdate(Context context)
    {
        // The view must already exist and be a TextView. Otherwise the cast or the calls below
        // fail.
        TextView tv = (TextView) getDisplay();
        tv.setText(getTextValue(context, true));
        // Arg 2 passes through toPixels, and the result is set as COMPLEX_UNIT_PX, so the TextView
        // applies no further scaling to it.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(getArgInt(2)));
        // The colour arg may be a variable reference, which is expanded before parsing. A plain
        // value such as the text element's default #FF000000 is parsed as it stands.
        tv.setTextColor(ColourUtils.parse(expandIfVariable(context, getArgText(4), null)));
    }

    public final int getBitmapPosition()
    {
        return getArgInt(5);
    }

    /**
     * Of the textual kinds only BUTTON shows an icon beside its text.
     */
    public final boolean isTextOnly()
    {
        return !isKind(WidgetType.BUTTON);
    }

    protected final void setThemeBackground(boolean on)
    {
        View v = getDisplay();
        // When on, the view takes the scene theme's colour as a flat background. When off, any
        // background is removed, including the view's default drawable.
        if (on)
            v.setBackgroundColor(SceneFactory.getThemeColour(v.getContext()));
        else
            v.setBackground(null);
    }
}
