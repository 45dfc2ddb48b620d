/*
 * Backs a button element with a MyButton view, keeping an optional icon in attribute 6 and the
 * label in argument 1. bindListeners installs the base click handler, which uses showPressed and
 * clearPressed to flash the theme colour and then restore the background. updateDisplay sets the
 * icon and its position, picks the background, and calls finishUpdate before applying the hidden
 * label and gravity. duplicate rebuilds a copy from serialize(0), and the bundle constructor sets
 * neither gravity nor labelHidden, so a copy starts with gravity -1 and a visible label.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.Set;

public final class ButtonElement extends TextualElement implements ElementInterface
{
    public static String backgroundResource = "cust_button_holo_dark";

    /**
     * getIds returns this array itself rather than a copy, so callers must not change its entries.
     */
    private static final int[] supportedIds = { 69, 81 };

    /**
     * -1 means no gravity was set, and updateDisplay then leaves the view's gravity alone.
     */
    private int gravity = -1;
    private boolean labelHidden = false;

    private static final EventType[] eventTypes = {
        EventType.Click,
        EventType.LongClick,
    };

    protected static final ElementDefaults defaultAttributes =
        new ElementDefaults(4, 1,  1205, "sename:1"      ,
                            0, 1,   957, "w:1:?"         ,
                            0, 0,   196, "6:160:16"      ,
                            0, 0,  1711, "0:200:0100"   ,
                            0, 1,   988, "col:1:?"       ,
                            0, 0,  1106, ""  ,
                            0, 4,   355, ""           , 0);

    public ButtonElement()
    {
        super(WidgetType.BUTTON);
        // New buttons start with argument 4 set to opaque black (ARGB #FF000000). Elements built
        // from a bundle keep the stored value instead.
        setArgText(4, "#FF000000");
    }

    public ButtonElement(AttributeBundle attributes)
    {
        // Name and version are the same pair serialize writes, so a bundle from serialize can be
        // read back here.
        super(WidgetType.BUTTON, attributes, getElementName(), getVersion());
    }

    @Override
    public final View createView(Context context, int id)
    {
        return new MyButton(context);
    }

    public static String getElementName()
    {
        return "ButtonElement";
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
        // The copy is built by round-tripping through serialize(0), so it gets exactly what saveTo
        // writes.
        return new ButtonElement(serialize(0));
    }

    @Override
    protected final boolean showPressed()
    {
        // Paints the whole view in the theme colour, replacing any background drawable. The true
        // result makes FakeClickListener post clearPressed 130 ms later.
        Context context = getDisplay().getContext();
        int c = SceneFactory.getThemeColour(context);
        getDisplay().setBackgroundColor(c);
        return true;  // background has to be reset afterwards
    }

    @Override
    protected final void clearPressed()
    {
        // Makes the same choice as updateDisplay does when flag bit 2 is clear: the element's own
        // background if it has one, otherwise the standard drawable.
        if (hasBackground())
            applyBackground();
        else
            getDisplay().setBackgroundResource(R.drawable.cust_button_holo_dark);
    }

    @Override
    public final View getView()
    {
        return getDisplay();
    }

    @Override
    public final void updateDisplay(Context context, String shortName, int flags)
    {
        // The cast relies on the view having come from createView, which always builds a MyButton.
        MyButton button = (MyButton)getDisplay();

        if (hasIcon())
        {
            TextArg ta = getTextArg(1);
            // Text counts only when argument 1 has a value and that value is not empty.
            boolean hasText = ta.hasValue() && ta.getValue().length() > 0;
            // With visible text on a button that is not text-only, the bitmap position is first
            // passed through MyButton.positionWithLabel. Otherwise it is used as is.
            if (hasText && !isTextOnly())
                button.setBitmapPos(MyButton.positionWithLabel(getBitmapPosition()));   
            else
                button.setBitmapPos(getBitmapPosition());

            try
            {
                // The icon bitmap is bounded by the element's current width and height.
                int maxW = getWidth(); 
                int maxH = getHeight();

                Attribute bitmapAttr = getAttribute(6);
                Bitmap bitmap = bitmapAttr.getBitmap(context, maxW, maxH, "buttonElement/" + getName());
                // A null bitmap, or an exception while loading it, leaves any icon already on the
                // button in place.
                if (bitmap != null)
                    button.setIcon(bitmap);
            }
            catch (Exception e)
            {
                Log.debug("SEB", "updateDisplayContentsChildButton", e);
            }
        }
        else
            button.setIcon(null);
        
        // Bit 2 of flags selects the theme background. Otherwise the element's own background,
        // set by refreshDisplay, stays, or the standard drawable is reapplied on every update,
        // which also removes any pressed colour left behind.
        if ((flags & 2) != 0)
            setThemeBackground(true);
        else if (!hasBackground())
            button.setBackgroundResource(R.drawable.cust_button_holo_dark);

        // finishUpdate runs first, so the blanked label and the custom gravity replace whatever it
        // sets for them.
        super.finishUpdate(context);
        if (labelHidden)
            button.setText("");
        if (gravity != -1)
            button.setGravity(gravity);
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle ab = new AttributeBundle(getElementName(), getVersion());
        super.saveTo(ab, flags);
        return ab;
    }

    public final void loadIcons(Set<String> iconServers)
    {
        // With no icon there is nothing to load, so the icon servers are not consulted.
        if (hasIcon())
            getAttribute(6).loadIcons(iconServers);
    }

    @Override
    public final int[] getIds()
    {
        return supportedIds;
    }

    @Override
    public final EventType[] getEventTypes()
    {
        return eventTypes;
    }

    @Override
    protected final ElementDefaults getDefaults()
    {
        return ButtonElement.defaultAttributes;
    }

    @Override
    public final boolean matches(String matchText, String matchValue)
    {
        String text = getArgText(1);
        // The label text is checked first, and the base element's own matching is the fallback.
        return Variables.containsVar(text, matchText, true) || super.matches(matchText, matchValue);
    }

    /**
     * Shown only: arg 1 keeps the text, which the task-buttons scene reads as the task name.
     */
    public final void setGravity(int gravity)
    {
        // Only stored here; it takes effect on the next updateDisplay.
        this.gravity = gravity;
    }

    public final void hideLabel()
    {
        labelHidden = true;
    }

    public final Attribute getIconProperty()
    {
        return getAttribute(6);
    }

    public final boolean hasIcon()
    {
        // An icon is present exactly when attribute 6 is not empty. updateDisplay and loadIcons
        // both branch on this.
        return !getAttribute(6).isEmpty();
    }

}
