/*
 * The two modes of TextElement.updateText: Replace sets the text, and Append adds the new text
 * after the current one.
 */
package net.ixletro.android.tasker;

public enum TextChangeMode
{
    Replace, Append
}
