/*
 * Reads CPU facts from the kernel's sysfs files, one file per value under each cpuN/cpufreq
 * folder. Every getter goes through read, which takes the first line trimmed, and the list and int
 * helpers build on it, so an unreadable file ends as null, an empty list or 0 instead of an
 * exception. The maximum frequency can also be kept in SharedPreferences under one key per CPU.
 */
package net.ixletro.android.tasker;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The CPUs as the kernel lists them under /sys/devices/system/cpu: count, frequencies (kHz) and
 * governors. Values that can't be read give empty lists, null or 0.
 */
final class DeviceInfo {
    private static final String CPU_DIR = "/sys/devices/system/cpu";

    private DeviceInfo() {
    }

    static int getCpuCount() {
        // Only entries named cpu followed by digits count, so the cpufreq and cpuidle folders are
        // skipped; if the folder can't be listed or holds none, the JVM's processor count is used.
        String[] names = new File(CPU_DIR).list();
        int count = 0;
        if (names != null)
            for (String name : names)
                if (name.matches("cpu[0-9]+"))
                    count++;
        return count > 0 ? count : Runtime.getRuntime().availableProcessors();
    }

    private static String read(int cpu, String name) {
        File file = new File(CPU_DIR + "/cpu" + cpu + "/cpufreq/" + name);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            // An empty file gives null, just like an unreadable one.
            return line == null ? null : line.trim();
        } catch (IOException e) {
            return null;
        } finally {
            AppUtils.closeQuietly(reader);
        }
    }

    private static List readList(int cpu, String name) {
        String text = read(cpu, name);
        // Splits on whitespace, so "interactive powersave performance" gives three entries; the
        // list is fixed-size.
        return text == null || text.length() == 0 ? Collections.emptyList() : Arrays.asList(text.split("\\s+"));
    }

    private static int readInt(int cpu, String name) {
        Integer value = AppUtils.parseInteger(read(cpu, name));
        // A missing file, or text that parseInteger can't turn into a number, becomes 0.
        return value == null ? 0 : value;
    }

    /**
     * The governor of CPU 0 can be read, so the kernel lets its frequencies be set.
     */
    static boolean hasCpuControl() {
        return !getGovernors(0).isEmpty();
    }

    static String[] getFrequencies(int cpu) {
        return AppUtils.toStringArray(readList(cpu, "scaling_available_frequencies"));
    }

    static Collection getGovernors(int cpu) {
        return readList(cpu, "scaling_available_governors");
    }

    static String getCurrentGovernor(int cpu) {
        return read(cpu, "scaling_governor");
    }

    static int getCpuFrequency(int cpu) {
        return readInt(cpu, "scaling_cur_freq");
    }

    static int getMinFrequency(int cpu) {
        return readInt(cpu, "cpuinfo_min_freq");
    }

    static int getMaxFrequency(int cpu) {
        return readInt(cpu, "cpuinfo_max_freq");
    }

    static boolean isValidGovernor(int cpu, String governor) {
        return getGovernors(cpu).contains(governor);
    }

    static boolean isValidValue(int cpu, int frequency) {
        // The range is inclusive; when neither limit can be read both are 0, so only 0 passes.
        return frequency >= getMinFrequency(cpu) && frequency <= getMaxFrequency(cpu);
    }

    /**
     * Stores the CPU's maximum frequency again, read fresh from the kernel;
     * getStoredMaxFrequency gives it back (0 when unknown).
     */
    static void storeMaxFrequency(SharedPreferences prefs, int cpu) {
        // commit writes synchronously; the key is cpuMaxFreq plus the CPU number, e.g.
        // cpuMaxFreq0, and a failed read stores 0.
        prefs.edit().putInt("cpuMaxFreq" + cpu, getMaxFrequency(cpu)).commit();
    }

    static int getStoredMaxFrequency(SharedPreferences prefs, int cpu) {
        return prefs.getInt("cpuMaxFreq" + cpu, 0);
    }
}
