/*
 * Returns true as soon as any entry under /sys/class/leds has a brightness file that this process
 * can write. It returns false when none does, or when the folder cannot be listed, because
 * listFiles then gives null.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.io.File;

/**
 * Whether the device's lights (/sys/class/leds) can be written.
 */
final class LightChecker {
    private LightChecker() {
    }

    static boolean canSetLights(Context context) {
        File[] lights = new File("/sys/class/leds").listFiles();
        if (lights != null)
            for (File light : lights)
                if (new File(light, "brightness").canWrite())
                    return true;
        return false;
    }
}
