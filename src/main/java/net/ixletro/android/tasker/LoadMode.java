/*
 * Stored by ordinal, so reordering these constants changes how saved elements are read.
 */
package net.ixletro.android.tasker;

/**
 * How a WEB element's arg 2 is read: a URI, the text itself, or a file. Stored by ordinal in arg 1.
 */
public enum LoadMode
{
    Uri, Direct, File
}
