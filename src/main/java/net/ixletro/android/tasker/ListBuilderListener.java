/*
 * Receives drop outcomes; targetIndex is the row under the drop, or -1 for the bin or for empty
 * space.
 */
package net.ixletro.android.tasker;

public interface ListBuilderListener
{
    void onListBuilderEvent(ListBuilderEvent event, int targetIndex);
}
