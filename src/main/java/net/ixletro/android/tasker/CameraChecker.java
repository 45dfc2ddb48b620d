/*
 * Two device checks: whether the package manager reports a camera flash feature, and whether the
 * legacy Camera API sees at least one camera.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

/**
 * Camera and torch hardware, as the device reports it.
 */
final class CameraChecker {
    private CameraChecker() {
    }

    static boolean hasTorch(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }
}
