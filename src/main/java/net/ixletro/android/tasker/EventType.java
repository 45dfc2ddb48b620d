/*
 * Event kinds; each element reports its own subset through getEventTypes.
 */
package net.ixletro.android.tasker;

public enum EventType 
{
    Click, LongClick, ValueSelected, LinkClick,
    PageLoaded, Stroke, MapClick, MapLongClick,
    ItemClick, ItemLongClick;
}
