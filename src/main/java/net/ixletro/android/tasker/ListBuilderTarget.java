/*
 * In ListBuilderAdapter, DisplayEdit rows get no tap or long-press listeners, while the other two
 * targets get both.
 */
package net.ixletro.android.tasker;

/**
 * Where a list's adapter shows its items: the element editor's builder, or a shown scene in edit
 * or live mode.
 */
public enum ListBuilderTarget
{
    Build, DisplayEdit, DisplayLive
}
