/*
 * Constant order must follow the spinner positions; reordering changes what each choice selects.
 */
package net.ixletro.android.tasker;

/**
 * What Map Control (64) does to a map element, by the position of its spinner (arg 2).
 */
public enum MapControlMode
{
    MoveToMarker, MoveToMarkerAnimated, MoveToPoint, MoveToPointAnimated, SetZoom
}
