/*
 * Ordinals match the spinner positions: 0 is LoadURL and 1 is Find.
 */
package net.ixletro.android.tasker;

/**
 * What Web Control (53) does to a web element, by the position of its spinner (arg 2).
 */
public enum WebControlMode
{
    LoadURL, Find
}
