/*
 * Lists four property kinds: Position, Size, Value and Visibile.
 */
package net.ixletro.android.tasker;

public enum PropertyKind
{
    Position, Size, Value, Visibile;
}
