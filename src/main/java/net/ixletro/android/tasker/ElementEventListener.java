/*
 * Callback that element event dispatch invokes with the event and its data.
 */
package net.ixletro.android.tasker;

import java.util.List;

public interface ElementEventListener
{
    public void onEvent(EventType eventType, int taskId, Param[] actions, List<ReplacementVariable> vars);
}
