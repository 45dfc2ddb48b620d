/*
 * Thin queries on PackageManager: every package lookup goes through getInfo, which turns a missing
 * package into null. The installed, version, label and index checks all build on that null.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Installed apps and activities, as the package manager reports them.
 */
final class PackageChecker {
    private PackageChecker() {
    }

    /**
     * The app's own package, which is also its Java package.
     */
    static String getOwnPackage() {
        return PackageChecker.class.getPackage().getName();
    }

    /**
     * Flags 0 ask for the basic record only; NameNotFoundException is the only failure caught.
     */
    private static PackageInfo getInfo(PackageManager pm, String pkg) {
        try {
            return pm.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static boolean isInstalled(PackageManager pm, String pkg) {
        return getInfo(pm, pkg) != null;
    }

    /**
     * The version code, -1 when the package is not installed.
     */
    static int getVersion(PackageManager pm, String pkg) {
        PackageInfo info = getInfo(pm, pkg);
        return info == null ? -1 : info.versionCode;
    }

    static boolean hasMinVersion(PackageManager pm, String pkg, int minVersion) {
        // Because a missing package reports -1, any minVersion of 0 or more fails for it, while a
        // minVersion of -1 or below passes even then.
        return getVersion(pm, pkg) >= minVersion;
    }

    /**
     * The index of the first installed package of pkgs, or -1.
     */
    static int indexOfInstalled(PackageManager pm, String[] pkgs) {
        // Array order is the preference order: for {a, b} with only b installed the result is 1,
        // and an empty array gives -1.
        for (int i = 0; i < pkgs.length; i++)
            if (isInstalled(pm, pkgs[i]))
                return i;
        return -1;
    }

    static boolean anyPackageInstalled(PackageManager pm, String[] pkgs) {
        return indexOfInstalled(pm, pkgs) != -1;
    }

    static String getAppLabel(PackageManager pm, String pkg) {
        PackageInfo info = getInfo(pm, pkg);
        // null when the package is missing or has no applicationInfo.
        return info == null || info.applicationInfo == null ? null : pm.getApplicationLabel(info.applicationInfo).toString();
    }

    /**
     * null when the activity is not installed.
     */
    static ActivityInfo findActivity(PackageManager pm, ComponentName component) {
        try {
            return pm.getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static String getActivityLabel(PackageManager pm, ActivityInfo activity) {
        // Takes findActivity's result directly, so a missing activity gives a null label rather
        // than an exception.
        return activity == null ? null : activity.loadLabel(pm).toString();
    }
}
