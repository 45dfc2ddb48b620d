/*
 * Two orientations; Port is ordinal 0 and Land ordinal 1.
 */
package net.ixletro.android.tasker;

/**
 * Geometry and scene sizes are stored per orientation, indexed by ordinal.
 */
public enum Orientation
{
    Port, Land
}
