/*
 * Nine stroke directions; StrokeFilter's label tables are indexed by their ordinals.
 */
package net.ixletro.android.tasker;

public enum StrokeDirection
{ 
    Any, 
    Up, 
    Down, 
    Left, 
    Right, 
    UpLeft, 
    UpRight, 
    DownLeft, 
    DownRight 
}
