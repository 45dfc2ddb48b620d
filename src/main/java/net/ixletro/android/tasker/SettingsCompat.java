/*
 * Says whether a setting lives in Settings.Global for the running API level, and reads strings
 * from that table.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

/**
 * Settings that moved from Settings.System to Settings.Global in API 17.
 */
final class SettingsCompat
{
    private SettingsCompat()
    {
    }

    static boolean useGlobal()
    {
        // Settings.Global exists only from API 17, so getGlobalString needs this to be true.
        return Build.VERSION.SDK_INT >= 17;
    }

    static String getGlobalString(ContentResolver cr, String name)
    {
        return Settings.Global.getString(cr, name);
    }
}
