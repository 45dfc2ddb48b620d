/*
 * Builds Main through Robolectric's setup and visible steps, draws its decor view into an
 * ARGB_8888 bitmap of the same size, and writes that bitmap as a PNG. It asserts nothing, so it
 * fails only when an exception is thrown along the way.
 */
package net.ixletro.android.tasker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the launcher activity Main with Robolectric as the host and saves its window as
 * target/main.png. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // visible() attaches and lays out the window; without it the decor view can be 0 by 0, and
        // createBitmap rejects a zero size.
        Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
        View root = main.getWindow().getDecorView();
        // The NATIVE graphics mode on the class is what makes this draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/main.png");
    }
}
