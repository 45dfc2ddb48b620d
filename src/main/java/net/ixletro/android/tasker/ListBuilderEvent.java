/*
 * The two outcomes of a drop in a builder list: onto a row, or onto the bin.
 */
package net.ixletro.android.tasker;

public enum ListBuilderEvent
{
    Drop, DropBin
}
