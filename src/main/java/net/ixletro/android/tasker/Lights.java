/*
 * Lists the LED entries under /sys/class/leds in name order, and reads a named LED's
 * max_brightness file as an integer.
 */
package net.ixletro.android.tasker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;

/**
 * The device's lights (LEDs) that Set Light (999) drives, as the kernel lists them.
 */
final class Lights
{
    private static final File LEDS = new File("/sys/class/leds");

    private Lights()
    {
    }

    /** The lights' names, sorted; empty when the device lists none. */
    static String[] getNames()
    {
        String[] names = LEDS.list();
        // list gives null when the folder is missing or cannot be read, and that case becomes an
        // empty array rather than null.
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    /** The light's highest brightness, -1 when it cannot be read. */
    static int getMaxFor(String name)
    {
        try (BufferedReader in = new BufferedReader(new FileReader(new File(new File(LEDS, name), "max_brightness")))) {
            // A missing file, an empty file (readLine gives null) and non-numeric text all land in
            // the catch and give -1.
            return Integer.parseInt(in.readLine().trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
