/*
 * One value, Inform, which HTMLView.open passes to show.
 */
package net.ixletro.android.tasker;

/**
 * How HTMLView shows a help page.
 */
public enum HelpStyle
{
    Inform
}
