/*
 * Holds a scene and the label shown for it; the label may change, but the scene reference can't.
 */
package net.ixletro.android.tasker;

/**
 * Describes a built-in scene for an action's scene argument.
 */
public final class SceneInfo
{
    public String label;
    public final Scene scene;

    public SceneInfo(String label, Scene scene)
    {
        this.label = label;
        this.scene = scene;
    }
}
