/*
 * A list element's entry, which saves to and restores from an AttributeBundle tagged ListItem at
 * version 1 and writes only the fields that are set. Both constructors leave the icon non-null, so
 * hasIcon and serialize can test it directly; the action may be null. The selection flag lives
 * only in memory. Variable collection and text replacement cover both the label and the action's
 * arguments.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.Set;

/**
 * One item of a list element: a label, an optional icon and an optional action, and whether it is
 * selected (not stored).
 */
public final class ListItem implements ElementInterface
{
    private String label;
    private Attribute icon;
    private Param action;
    private boolean selected = false;

    public ListItem(String label, Attribute icon, Param action)
    {
        this.label = label;
        // A null icon becomes an empty Attribute, so later code can call isEmpty without checking
        // for null.
        this.icon = (icon == null) ? new Attribute() : icon;
        this.action = action;
    }

    /**
     * Reads what serialize writes; absent keys give no label, an empty icon and no action.
     */
    public ListItem(AttributeBundle b)
    {
        // verify checks the bundle's tag and version before any key is read.
        b.verify("ListItem", 1);
        label = b.getString("label");
        icon = b.has("icon") ? new Attribute(b.getBundle("icon")) : new Attribute();
        action = b.has("action") ? new Param(b.getBundle("action")) : null;
    }

    @Override
    public final AttributeBundle serialize(int flags)
    {
        AttributeBundle b = new AttributeBundle("ListItem", 1);
        // A null label, an empty icon or a null action writes no key, and the bundle constructor
        // reads each of them back as absent.
        if (label != null)
            b.putString("label", label);
        if (!icon.isEmpty())
            b.putBundle("icon", icon.toBundle(flags));
        if (action != null)
            b.putBundle("action", action.pack(flags));
        return b;
    }

    public final String getLabel() { return label; }
    /**
     * An empty label counts as none here, while getLabel still returns it as stored.
     */
    public final boolean hasLabel() { return label != null && label.length() > 0; }
    public final void setLabel(String label) { this.label = label; }

    public final Attribute getIcon() { return icon; }
    public final boolean hasIcon() { return !icon.isEmpty(); }
    public final void setIcon(Attribute icon) { this.icon = icon; }

    public final Param getAction() { return action; }
    public final boolean hasAction() { return action != null; }
    public final void setAction(Param action) { this.action = action; }

    public final void select() { selected = true; }
    public final void deselect() { selected = false; }
    public final boolean isSelected() { return selected; }

    public final String getDescription(Resources res)
    {
        // Example: label "Home" with an action gives "Home -> " followed by the action's title. No
        // label and no action gives an empty string.
        String d = hasLabel() ? label : "";
        if (hasAction())
            d += " -> " + ActionSpecs.getActionTitle(action.getCode());
        return d;
    }

    public final void collectVariables(Set vars)
    {
        // Collects with local and built-in variables both included, outside test mode.
        collectVariables(false, vars, true, true);
    }

    public final void collectVariables(boolean isTest, Set vars, boolean local, boolean builtin)
    {
        if (label != null)
            Variables.collectVarsFrom(label, isTest, vars, local, builtin);
        if (action != null)
            Variables.collectArgVarsFrom(action, isTest, vars, local, builtin);
    }

    public final void replaceInValues(String search, String replace)
    {
        // Replaces every literal occurrence in the label, and hands the action's own texts to
        // Param.
        if (label != null)
            label = label.replace(search, replace);
        if (action != null)
            action.replaceText(search, replace);
    }
}
