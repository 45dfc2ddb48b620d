/*
 * Keeps one Bitmap in a static field and runs image actions on it. 188 loads it; 189, 190, 191,
 * 193 and 185 replace it with a cropped, flipped, rotated, resized or filtered copy; 187 writes it
 * to a file. run is synchronized, so actions from different threads see and replace the image one
 * at a time. Every action but loading fails with -3 while no image is held, and success is -1.
 */
package net.ixletro.android.tasker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs the actions of category 52 for ExecuteService.executeAction. Load Image fills the one
 * image in memory; the others change it, and Save Image writes it out.
 */
final class ImageActions
{
    /**
     * Shared by all calls and kept until replaced, or cleared by a save with argument 2 set.
     */
    private static Bitmap image = null;

    private ImageActions()
    {
    }

    static synchronized ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        if (action.getCode() != 188 && image == null)
        {
            Log.warn("E", "action " + action.getCode() + ": no image loaded");
            return new ActionResult(-3);
        }
        // Measured once before the switch; it is 0 only when nothing is loaded, which only the
        // load action reaches.
        final int w = image == null ? 0 : image.getWidth(), h = image == null ? 0 : image.getHeight();
        switch (action.getCode())
        {
        case 188:
        {
            final Bitmap loaded = load(service, action.getAttribute(0), vars);
            if (loaded == null)
                return new ActionResult(-3);
            // A failed load keeps the previous image.
            image = loaded;
            return new ActionResult(-1);
        }
        case 189:
        {
            // percentages cut from the left, right, top and bottom
            final int left = w * arg(service, action, 0, vars) / 100, right = w * arg(service, action, 1, vars) / 100;
            final int top = h * arg(service, action, 2, vars) / 100, bottom = h * arg(service, action, 3, vars) / 100;
            // Cuts that leave no pixels fail and keep the image.
            if (left + right >= w || top + bottom >= h)
                return new ActionResult(-3);
            image = Bitmap.createBitmap(image, left, top, w - left - right, h - top - bottom);
            return new ActionResult(-1);
        }
        case 190:
        {
            // 0 horizontal, 1 vertical
            final Matrix m = new Matrix();
            // Scale -1 on x mirrors left to right; any other value mirrors top to bottom.
            if (arg(service, action, 0, vars) == 0)
                m.setScale(-1, 1);
            else
                m.setScale(1, -1);
            return transform(m);
        }
        case 191:
        {
            // 0 left, 1 right, by one of ActionSpecs.rotationAngles
            final int angle = Integer.parseInt(ActionSpecs.rotationAngles [arg(service, action, 1, vars)]);
            final Matrix m = new Matrix();
            m.setRotate(arg(service, action, 0, vars) == 0 ? -angle : angle);
            return transform(m);
        }
        case 193:
        {
            // Width and height are absolute pixels, not percentages; 0 or below fails.
            final int width = arg(service, action, 0, vars), height = arg(service, action, 1, vars);
            if (width <= 0 || height <= 0)
                return new ActionResult(-3);
            // The true argument turns on filtering while scaling.
            image = Bitmap.createScaledBitmap(image, width, height, true);
            return new ActionResult(-1);
        }
        case 185:
            // Argument 1 is the threshold, 200 when unset; only modes 0 and 2 use it.
            return filter(arg(service, action, 0, vars), ExecuteService.intArg(service, action, 1, vars, 200));
        case 187:
        {
            final File file = FileActions.file(service, action, 0, vars);
            final String name = file.getName().toLowerCase();
            // The file name's ending picks the format, case-insensitively: ".png" and ".webp" as
            // named, anything else JPEG.
            final Bitmap.CompressFormat format = name.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : name.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
            try (OutputStream out = new FileOutputStream(file))
            {
                // Argument 1 is the quality, 85 when unset; a false from compress fails the
                // action.
                if (!image.compress(format, ExecuteService.intArg(service, action, 1, vars, 85), out))
                    return new ActionResult(-3);
            }
            catch (IOException e)
            {
                Log.warn("E", "save image " + file + ": " + e);
                return new ActionResult(-3);
            }
            // Argument 2 drops the image after a successful save, so the next action other than
            // load fails.
            if (action.getBoolArg(2).getValue())
                image = null;
            return new ActionResult(-1);
        }
        default:
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return new ActionResult(-3);
        }
    }

    private static int arg(ExecuteService service, Param action, int argIndex, Bundle vars)
    {
        return ExecuteService.intArg(service, action, argIndex, vars, 0);
    }

    // a file or content uri (or the one a variable names) at full size, an icon at its own size
    private static Bitmap load(ExecuteService service, Attribute source, Bundle vars)
    {
        if (source.getPath() != null || source.isVariable())
        {
            final String path = source.isVariable() ? Variables.getVarValue(service, source.getVariable(), vars) : source.getPath();
            // A path with a colon is taken as a uri and anything else as a file path; both open
            // through the content resolver.
            try (InputStream in = service.getContentResolver().openInputStream(path.contains(":") ? Uri.parse(path) : Uri.fromFile(new File(path))))
            {
                // decodeStream gives null for data it cannot decode, which fails the load.
                return BitmapFactory.decodeStream(in);
            }
            catch (IOException e)
            {
                Log.warn("E", "load image " + path + ": " + e);
                return null;
            }
        }
        final Drawable d = source.getIcon(service);
        if (d == null)
            return null;
        // Drawables without an intrinsic size report -1, so the size is kept at least 1 by 1.
        final int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        final Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(b));
        return b;
    }

    private static ActionResult transform(Matrix m)
    {
        // Applies the matrix to the whole image with filtering; the result's size follows the
        // transform, e.g. a 90-degree turn swaps width and height.
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
        return new ActionResult(-1);
    }

    // 0 black and white at the threshold, 1 grey, 2 the threshold as alpha, 3-5 only red, green or blue kept
    private static ActionResult filter(int mode, int threshold)
    {
        // Works on a mutable ARGB_8888 copy, so the image is replaced only after every pixel is
        // done, and an unknown mode leaves it unchanged.
        final Bitmap out = image.copy(Bitmap.Config.ARGB_8888, true);
        final int [] px = new int [out.getWidth() * out.getHeight()];
        out.getPixels(px, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        for (int i = 0; i < px.length; i++)
        {
            final int c = px [i], a = Color.alpha(c), r = Color.red(c), g = Color.green(c), b = Color.blue(c);
            // Weighted grey: r 200, g 100, b 50 gives (6000 + 5900 + 550) / 100 = 124, which is
            // black in mode 0 at threshold 200.
            final int grey = (r * 30 + g * 59 + b * 11) / 100;
            switch (mode)
            {
            case 0:
                px [i] = grey >= threshold ? Color.argb(a, 255, 255, 255) : Color.argb(a, 0, 0, 0);
                break;
            case 1:
                px [i] = Color.argb(a, grey, grey, grey);
                break;
            case 2:
                // Mode 2 replaces each pixel's alpha with the threshold and keeps its colors.
                px [i] = Color.argb(threshold, r, g, b);
                break;
            case 3:
                px [i] = Color.argb(a, r, 0, 0);
                break;
            case 4:
                px [i] = Color.argb(a, 0, g, 0);
                break;
            case 5:
                px [i] = Color.argb(a, 0, 0, b);
                break;
            default:
                return new ActionResult(-3);
            }
        }
        out.setPixels(px, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        image = out;
        return new ActionResult(-1);
    }
}
