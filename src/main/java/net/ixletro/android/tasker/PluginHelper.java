/*
 * Keeps, per PluginType, the list the last scan found and answers lookups by code, index and label
 * from it. scan replaces a type's list as a whole. Until a type has been scanned, every query sees
 * an empty list, and isKnown scans on first use. Codes come from a hash of the component name and
 * are unique within one scan.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The plugin apps found on the device. A plugin is an activity that answers the edit intent of
 * its type (Plugins.editAction); each gets a code from 1000 up, taken from its component name so
 * that it stays the same between scans. Lists are in label order.
 */
final class PluginHelper {
    /**
     * Holds only types scanned at least once. An absent key means never scanned, which isKnown
     * tests, while an empty list means scanned and none found.
     */
    private static final Map found = new EnumMap(PluginType.class); // PluginType -> List of Plugin

    private PluginHelper() {
    }

    private static final class Plugin {
        final int code;
        final ComponentName component;
        final String label;

        Plugin(int code, ComponentName component, String label) {
            this.code = code;
            this.component = component;
            this.label = label;
        }
    }

    /**
     * Lists again the plugins of a type that are installed now.
     */
    static synchronized void scan(Context context, PluginType type) {
        PackageManager pm = context.getPackageManager();
        List plugins = new ArrayList(); // Plugin
        List codes = new ArrayList(); // Integer
        for (Object o : pm.queryIntentActivities(new Intent(Plugins.editAction(type)), 0)) {
            ActivityInfo info = ((ResolveInfo) o).activityInfo;
            ComponentName component = new ComponentName(info.packageName, info.name);
            // The low 20 bits of the hash give 0 to 1048575, so codes run from 1000 to 1049575
            // before collisions; for example, a hash ending in 0x00010 gives 1016.
            int code = 1000 + (component.flattenToString().hashCode() & 0xfffff);
            // On a collision the later plugin in query order takes the next free code, so which
            // plugin gets the shifted code depends on that order.
            while (codes.contains(code))
                code++;
            codes.add(code);
            plugins.add(new Plugin(code, component, info.loadLabel(pm).toString()));
        }
        // Sorted by label ignoring case, so getCode's index follows the order shown in lists,
        // while each code stays with its plugin.
        Collections.sort(plugins, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return ((Plugin) a).label.compareToIgnoreCase(((Plugin) b).label);
            }
        });
        // The new list replaces the old one in a single put; a reader already holding the old list
        // keeps iterating it.
        found.put(type, plugins);
    }

    /**
     * Synchronized with scan so a reader gets a whole list; the unsynchronized methods below all
     * read through it.
     */
    private static synchronized List list(PluginType type) {
        List plugins = (List) found.get(type);
        return plugins == null ? Collections.emptyList() : plugins;
    }

    /**
     * Linear search; null when the code isn't in the last scan.
     */
    private static Plugin get(PluginType type, int code) {
        for (Object o : list(type))
            if (((Plugin) o).code == code)
                return (Plugin) o;
        return null;
    }

    static int getCount(PluginType type) {
        return list(type).size();
    }

    /**
     * index is a position in label order, from 0 to getCount - 1.
     */
    static int getCode(PluginType type, int index) {
        return ((Plugin) list(type).get(index)).code;
    }

    /**
     * null for a code not found by the last scan.
     */
    static String getName(PluginType type, int code) {
        Plugin plugin = get(type, code);
        return plugin == null ? null : plugin.label;
    }

    static ComponentName getComponent(PluginType type, int code) {
        Plugin plugin = get(type, code);
        return plugin == null ? null : plugin.component;
    }

    static boolean hasName(PluginType type, String name) {
        return getCodeForName(type, name) != -1;
    }

    /**
     * Exact, case-sensitive match on the label; with equal labels the first in sorted order wins,
     * and -1 means none.
     */
    static int getCodeForName(PluginType type, String name) {
        for (Object o : list(type))
            if (((Plugin) o).label.equals(name))
                return ((Plugin) o).code;
        return -1;
    }

    /**
     * Scans first when nothing of the type has been listed yet.
     */
    static synchronized boolean isKnown(Context context, PluginType type, int code) {
        if (!found.containsKey(type))
            scan(context, type);
        return get(type, code) != null;
    }

    /**
     * The plugin's edit activity is still installed.
     */
    static boolean isInstalled(PackageManager pm, PluginType type, int code) {
        ComponentName component = getComponent(type, code);
        // Being known from the last scan is not enough; the activity must still resolve through
        // PackageChecker.
        return component != null && PackageChecker.findActivity(pm, component) != null;
    }

    static Drawable getPluginIcon(PluginType type, PackageManager pm, int code) {
        // Looks the activity up again after isInstalled found it; null when the plugin is gone or
        // unknown.
        ActivityInfo info = isInstalled(pm, type, code) ? PackageChecker.findActivity(pm, getComponent(type, code)) : null;
        return info == null ? null : info.loadIcon(pm);
    }
}
