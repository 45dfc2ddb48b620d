/*
 * Probes by reflection whether the platform supports USB tethering, Wi-Fi tethering and mobile
 * data switching. Tethering is asked of the live connectivity service, while mobile data is judged
 * only by whether a public method of that name exists, without calling it.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Tethering and mobile data control, asked of the platform's own (partly hidden) API.
 */
final class DeviceCapabilities {
    private DeviceCapabilities() {
    }

    static boolean canTetherUsb(Context context) {
        return hasTetherable(context, "getTetherableUsbRegexs");
    }

    static boolean canTetherWifi(Context context) {
        return hasTetherable(context, "getTetherableWifiRegexs");
    }

    /**
     * The connectivity service lists the interface patterns it can tether; none means no
     * tethering of that kind.
     */
    private static boolean hasTetherable(Context context, String method) {
        Object cm = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        try {
            // The method is looked up on the runtime class of the service object; any reflection
            // or security failure counts as no support.
            String[] regexs = (String[]) cm.getClass().getMethod(method).invoke(cm);
            return regexs != null && regexs.length > 0;
        } catch (Exception e) {
            Log.debug("DeviceCapabilities", method + ": " + e);
            return false;
        }
    }

    static boolean canControlMobileData() {
        return hasMethod(ConnectivityManager.class, "setMobileDataEnabled")
                || hasMethod(TelephonyManager.class, "setDataEnabled");
    }

    private static boolean hasMethod(Class c, String name) {
        // getMethods lists public methods, inherited ones included; only the name is matched,
        // whatever the parameters.
        for (Method m : c.getMethods())
            if (m.getName().equals(name))
                return true;
        return false;
    }
}
