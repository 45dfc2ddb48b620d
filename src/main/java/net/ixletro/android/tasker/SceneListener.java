/*
 * SceneWindow implements this; SceneListenerAdapter calls it with the scene each event came from.
 */
package net.ixletro.android.tasker;

import java.util.List;

/**
 * Receives the events of a shown scene's elements, with the scene they came from.
 */
public interface SceneListener
{
    void onSceneEvent(Scene scene, EventType type, int taskId, Param[] actions, List<ReplacementVariable> vars);
}
