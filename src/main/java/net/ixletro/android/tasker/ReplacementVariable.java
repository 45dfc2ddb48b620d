/*
 * An immutable name and value pair; the int constructor stores decimal text, so 42 is kept as
 * "42", and Scene.getElementName reads both fields directly.
 */
package net.ixletro.android.tasker;

/**
 * A local variable handed with an element event to the task it runs, e.g. %element_name.
 */
public final class ReplacementVariable
{
    public final String name;
    public final String value;

    public ReplacementVariable(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public ReplacementVariable(String name, int value)
    {
        this(name, String.valueOf(value));
    }
}
