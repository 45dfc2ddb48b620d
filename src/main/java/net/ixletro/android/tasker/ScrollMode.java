/*
 * Only ordinals are stored, so the order of these constants must not change.
 */
package net.ixletro.android.tasker;

/**
 * TEXT arg 6, stored by ordinal.
 */
public enum ScrollMode
{
    None, Scroll
}
