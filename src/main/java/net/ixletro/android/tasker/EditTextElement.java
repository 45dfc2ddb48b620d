/*
 * Backs a text-entry element with an EditText. updateDisplay either makes the box read-only or
 * sets its keyboard type from argument 6, then lets finishUpdate do the shared work, then takes
 * focus if a request is pending. Edits reach the element through the ValueChangeWatcher that
 * addWatcher attaches, which stores each new value and can fire ValueSelected. requestFocus only
 * sets a flag, and the next updateDisplay does the focusing and clears the flag.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;

public final class EditTextElement extends TextualElement implements ElementInterface
{
    private static final int[] ids = { 908 };

    private static final EventType[] eventTypes = { EventType.ValueSelected };

    protected static final ElementDefaults defaultAttributes =
        new ElementDefaults(4, 1,  1205, "sename:1"        ,
                            0, 1,  1760, "w:2:?"      ,
                            0, 0,   299, "6:160:16"      ,
                            0, 0,  1396, "0:200:0100"   ,
                            0, 1,  1367, "col:1:?"      ,
                            0, 0,  1106, ""  ,
                            0, 0,   641, ""           , 0);    

    public EditTextElement()
    {
        super(WidgetType.TEXTEDIT);
        // New boxes start with argument 4 set to opaque black (ARGB #FF000000).
        setArgText(4, "#FF000000");
    }

    public EditTextElement(AttributeBundle serializable)
    {
        super(WidgetType.TEXTEDIT, serializable, getElementName(), getVersion());
    }

    @Override
    public final View createView(Context context, int id)
    {
        return new EditText(context);
    }

    public static String getElementName()
    {
        return "EditTextElement";
    }

    public static int getVersion()
    {
        return 1;
    }

    @Override
    public final void bindListeners(ElementEventListener listener,
                                    FilterRegistry filters)
    {
        super.setClickHandler(getDisplay(), filters, listener);
    }

    @Override
    public final BaseElement duplicate(boolean makePrototype)
    {
        // The copy is built from serialize(0), so it carries only what saveTo writes.
        return new EditTextElement(serialize(0));
    }

    @Override
    public final void updateDisplay(Context context, String shortName, int flags)
    {
        EditText view = (EditText)getDisplay();

        // With flag bit 2 set the box becomes read-only: no key listener means no typing, and
        // links and cursor movement are turned off.
        if ((flags & 2) > 0)
        {
            view.setKeyListener(null); // no keyboard
            view.setLinksClickable(false);
            view.setMovementMethod(null);
        }
        else
        {
            // Argument 6 holds an InputType ordinal written by setInputType. An out-of-range
            // stored value makes this array index throw. The multi-line flag is added to every
            // input type.
            InputType id = InputType.values()[getArgInt(6)];
            view.setInputType(ActionSpecs.getInputType(id) |
                              android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);

            // Only PassCode gets the masking transformation.
            if (id == InputType.PassCode)
                view.setTransformationMethod(new PasswordTransformation(this));
        }

        finishUpdate(context);

        if (isShowFocus())
        {
            // The flag is cleared after one focus and select-all, so each requestFocus acts once.
            view.requestFocus();
            view.selectAll();
            setShowFocus(false);
        }
    }

    public final void setInputType(InputType type)
    {
        setArgInt(6, type.ordinal());
    }

    public final EditText getEditText()
    {
        return (EditText)getDisplay();
    }

    @Override
    public final String getText(Context context)
    {
        // While hasText() is true the live box content is returned; otherwise the value comes from
        // getTextValue(context, true).
        return hasText() ? ((EditText)getDisplay()).getText().toString() :
                           getTextValue(context, true);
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

    @Override
    public final String[] getDisplayNames(Resources resources, int which)
    {
        // Argument 6 takes its display names from a string resource array; every other argument
        // uses the base names.
        return which == 6 ? Strings.getStringArray(resources, 27) :
                            super.getDisplayNames(resources, which);
    }

    @Override
    public final View getView()
    {
        return getDisplay();
    }

    /**
     * Each call attaches one more watcher, so calling it twice would fire every edit twice.
     */
    @Override
    public final void addWatcher(ElementEventListener listener,
                                 FilterRegistry filters)
    {
        ((EditText)getDisplay()).addTextChangedListener(new ValueChangeWatcher(this, filters, listener));
    }

    public final void requestFocus()
    {
        setShowFocus(true);
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle(getElementName(), getVersion());
        super.saveTo(ab, flags);
        return ab;
    }

}
