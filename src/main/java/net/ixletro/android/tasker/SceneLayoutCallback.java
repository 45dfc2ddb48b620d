/*
 * Runnable that draws a laid-out scene's parent view into a bitmap and sets it as the editor's
 * icon at index.
 */
package net.ixletro.android.tasker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Once a scene argument's scene has been laid out, its picture becomes the row's icon.
 */
final class SceneLayoutCallback implements Runnable
{
    final HasArgsEdit editor;
    final Scene scene;
    final int index;

    SceneLayoutCallback(HasArgsEdit editor, Scene scene, int index)
    {
        this.editor = editor;
        this.scene = scene;
        this.index = index;
    }

    @Override
    public final void run()
    {
        View view = scene.getParentLayout();
        // An unmeasured view has zero size, and createBitmap rejects a zero width or height, so
        // the icon is left alone until then.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(picture));
            editor.icons[index].setImageBitmap(picture);
        }
    }
}
