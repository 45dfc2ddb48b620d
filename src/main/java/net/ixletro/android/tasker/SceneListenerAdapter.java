/*
 * Ties one scene to one SceneListener, so an element listener that receives no scene can still
 * report the scene its event came from.
 */
package net.ixletro.android.tasker;

import java.util.List;

/**
 * Hands element events on to the scene's listener together with the scene.
 */
final class SceneListenerAdapter implements ElementEventListener
{
    final Scene scene;
    final SceneListener listener;

    SceneListenerAdapter(Scene scene, SceneListener listener)
    {
        this.scene = scene;
        this.listener = listener;
    }

    @Override
    public final void onEvent(EventType eventType, int taskId, Param[] params, List<ReplacementVariable> vars)
    {
        listener.onSceneEvent(scene, eventType, taskId, params, vars);
    }
}
