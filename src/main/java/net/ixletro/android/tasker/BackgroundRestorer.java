/*
 * Restores a saved background drawable on a view when run, ending the flash set up elsewhere. The
 * scene field is held, but run does not read it.
 */
package net.ixletro.android.tasker;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Puts back a view's background after a short flash (wrong code in the code entry scene).
 */
final class BackgroundRestorer implements Runnable
{
    final Scene scene;
    final View view;
    final Drawable background;

    BackgroundRestorer(Scene scene, View view, Drawable background)
    {
        this.scene = scene;
        this.view = view;
        this.background = background;
    }

    @Override
    public final void run()
    {
        view.setBackground(background);
    }
}
