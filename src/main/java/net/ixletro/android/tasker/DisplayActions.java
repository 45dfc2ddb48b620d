/*
 * Carries out display actions for one action code: screen settings written through Settings.System
 * and Settings.Global, keyguard on or off, device lock, wallpaper from a file, the status bar
 * panel, a brief screen wake, and car and night modes through UiModeManager. Integer arguments
 * come from ExecuteService.intArg with a default, and any exception, such as a missing permission
 * or a failed reflective call, is logged and becomes result -3, while -1 marks a completed action.
 */
package net.ixletro.android.tasker;

import android.app.UiModeManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;

/**
 * Runs the actions of category 40 for ExecuteService.executeAction.
 */
final class DisplayActions
{
    private DisplayActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        final int code = action.getCode();
        final ContentResolver cr = service.getContentResolver();
        try
        {
            switch (code)
            {
            case 808:
            case 822:
                // brightness mode and auto-rotate are both 1 for on
                Settings.System.putInt(cr, ActionSpecs.getSettingName(code), action.getBoolArg(0).getValue() ? 1 : 0);
                return new ActionResult(-1);
            case 810:
                // Clamped to 0 through 255, with 128 passed as the default.
                Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, Math.max(0, Math.min(255, ExecuteService.intArg(service, action, 0, vars, 128))));
                return new ActionResult(-1);
            case 812:
                // seconds, minutes, hours
                final long ms = 1000L * (ExecuteService.intArg(service, action, 0, vars, 0) + 60L * (ExecuteService.intArg(service, action, 1, vars, 0)
                    + 60L * ExecuteService.intArg(service, action, 2, vars, 0)));
                // Example: 30 s, 2 min and 0 h give 1000 × (30 + 60 × (2 + 0)) = 150000 ms; long
                // arithmetic and the clamp keep large inputs from wrapping the int setting.
                Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, (int) Math.min(Integer.MAX_VALUE, ms));
                return new ActionResult(-1);
            case 820:
                // the low bits are the plug kinds that keep the screen on (1 AC, 2 USB)
                Settings.Global.putInt(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, ExecuteService.intArg(service, action, 0, vars, 0));
                return new ActionResult(-1);
            case 150:
                // true turns the keyguard back on; false disables it, labelled with the task's
                // display name.
                if (action.getBoolArg(0).getValue())
                    Keyguard.enable();
                else
                    ExecuteService.disableKeyguard(task.getDisplayName());
                return new ActionResult(-1);
            case 15:
                return new ActionResult(service.showActionScene(action, vars) ? -1 : -3);
            case 16:
                // lockNow needs an active device admin, so the check comes first and fails the
                // action with a log entry.
                if (!MyDeviceAdminReceiver.isAdmin(service))
                {
                    Log.warn("E", "system lock: not a device admin");
                    return new ActionResult(-3);
                }
                ((DevicePolicyManager) service.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
                return new ActionResult(-1);
            case 109:
                return new ActionResult(setWallpaper(service, ExecuteService.getArgValue(service, 0, action, vars)) ? -1 : -3);
            case 512:
                // position 0 expands the panel, 1 collapses it
                final Object bar = service.getSystemService("statusbar");
                // Called by reflection on the service object; a null service or a missing method
                // throws, which ends as -3.
                bar.getClass().getMethod(ExecuteService.intArg(service, action, 0, vars, 0) == 0 ? "expandNotificationsPanel" : "collapsePanels").invoke(bar);
                return new ActionResult(-1);
            case 806:
                final PowerManager.WakeLock lock = ((PowerManager) service.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "poke");
                // The timeout releases the lock after one second, so the screen wakes briefly
                // without a release call.
                lock.acquire(1000);
                return new ActionResult(-1);
            case 988:
                final UiModeManager car = (UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE);
                // The second flag also goes to the car home screen on enable, or to the normal
                // home screen on disable.
                final boolean home = action.getBoolArg(1).getValue();
                if (action.getBoolArg(0).getValue())
                    car.enableCarMode(home ? UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME : 0);
                else
                    car.disableCarMode(home ? UiModeManager.DISABLE_CAR_MODE_GO_HOME : 0);
                return new ActionResult(-1);
            case 989:
                // the option position is the UiModeManager mode: auto, no, yes
                ((UiModeManager) service.getSystemService(Context.UI_MODE_SERVICE)).setNightMode(ExecuteService.intArg(service, action, 0, vars, 0));
                return new ActionResult(-1);
            default:
                Log.warn("E", "action " + code + " can't run here");
                return new ActionResult(-3);
            }
        }
        catch (Exception e)
        {
            Log.warn("E", "action " + code + ": " + e);
            return new ActionResult(-3);
        }
    }

    // an int argument, or the number in the variable it names; dflt when unset or not a number
    private static boolean setWallpaper(Context context, String path) throws IOException
    {
        // A null path becomes empty, and a relative path such as pics/a.png is resolved inside the
        // storage folder.
        File file = new File(path == null ? "" : path);
        if (!file.isAbsolute())
            file = new File(UiHelper.getStorageDir(), file.getPath());
        // decodeFile returns null for a missing or undecodable image instead of throwing, so that
        // case is logged and fails the action.
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null)
        {
            Log.warn("E", "wallpaper: no image in " + file);
            return false;
        }
        WallpaperManager.getInstance(context).setBitmap(bitmap);
        return true;
    }
}
