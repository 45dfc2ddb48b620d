/*
 * Saves a bitmap to a file in the given image format and quality, reporting success as a boolean.
 */
package net.ixletro.android.tasker;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class BitmapWriter
{
    private BitmapWriter()
    {
    }

    /**
     * False when the file cannot be written or the bitmap fails to compress.
     */
    static boolean write(Bitmap bitmap, File file, ImageFormat format, int quality)
    {
        // try-with-resources closes the stream even when compress fails. An IOException from
        // opening or closing is logged and gives false.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            return bitmap.compress(format.format, quality, out);
        }
        catch (IOException e)
        {
            Log.warn("BW", "write " + file + ": " + e.getMessage());
            return false;
        }
    }
}
