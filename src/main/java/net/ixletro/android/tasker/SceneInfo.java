package net.ixletro.android.tasker;

/**
 * Describes a built-in scene for an action's scene argument.
 */
public final class SceneInfo
{
    public String label;
    public final OverlayConfig scene;

    public SceneInfo(String label, OverlayConfig scene)
    {
        this.label = label;
        this.scene = scene;
    }
}
