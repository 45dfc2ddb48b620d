/*
 * The ordinals index BaseElement's tables, from BUTTON at 0 to WEB at 10, eleven kinds in all.
 */
package net.ixletro.android.tasker;

/**
 * Element kinds. BaseElement's ICON_ATTRS, NAME_IDS and PROPERTY_IDS are indexed by ordinal, so the
 * order must stay fixed.
 */
public enum WidgetType
{
    BUTTON, IMAGE, TEXT, TEXTEDIT, DOODLE, MAP, LIST, OVAL, RECT, SLIDER, WEB
}
