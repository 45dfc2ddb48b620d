/*
 * Reads capability lists from the legacy Camera API and turns them into forms a settings screen
 * can show. The size, flash, white balance and scene lists come from an opened camera's
 * parameters. toLabels and indexOfLabel translate between mode keys and localized names through
 * parallel key and string-id arrays.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the device's cameras offer for the photo action: which camera faces where, picture sizes
 * ("WxH") and the flash, white balance and scene modes. A null camera offers nothing.
 */
final class CameraFeatures {
    private CameraFeatures() {
    }

    /**
     * facing: 0 back, 1 front (Camera.CameraInfo). -1 when no camera faces that way.
     */
    static int getCameraIndex(int facing) {
        // One CameraInfo is reused for every camera, and the first match in index order wins, so
        // with two back cameras the lower index is returned.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return -1;
    }

    static String[] getPictureSizes(Camera camera, boolean sorted) {
        if (camera == null)
            return null;
        List sizes = camera.getParameters().getSupportedPictureSizes(); // Camera.Size
        // A camera that lists no sizes gives null, the same as no camera.
        if (sizes == null)
            return null;
        List names = new ArrayList(); // String
        for (Object o : sizes) {
            Camera.Size size = (Camera.Size) o;
            names.add(size.width + "x" + size.height);
        }
        if (sorted)
            Collections.sort(names);
        return AppUtils.toStringArray(names);
    }

    /**
     * The entry of sizes equal to size, or null.
     */
    static String findSize(String size, String[] sizes) {
        // The comparison uses equals, so "1920X1080" does not match "1920x1080"; sizes must not be
        // null.
        for (String s : sizes)
            if (s.equals(size))
                return s;
        return null;
    }

    static List getFlashModes(Camera camera, boolean sorted) {
        return camera == null ? null : modes(camera.getParameters().getSupportedFlashModes(), sorted);
    }

    static List getWhiteBalanceModes(Camera camera, boolean sorted) {
        return camera == null ? null : modes(camera.getParameters().getSupportedWhiteBalance(), sorted);
    }

    static List getSceneModes(Camera camera, boolean sorted) {
        return camera == null ? null : modes(camera.getParameters().getSupportedSceneModes(), sorted);
    }

    private static List modes(List supported, boolean sorted) {
        // Sorts the list returned by getParameters in place and returns that same list, so null
        // stays null.
        if (supported != null && sorted)
            Collections.sort(supported);
        return supported;
    }

    /**
     * The label of each mode: keys and nameIds are parallel; a mode with no key keeps its own
     * name.
     */
    static List toLabels(Resources res, List modes, String[] keys, int[] nameIds) {
        List labels = new ArrayList(); // String
        for (Object mode : modes) {
            // The mode's position in keys, or -1 when it is absent, picks the string id at the
            // same position in nameIds.
            int i = AppUtils.indexOf((String) mode, keys);
            // With keys {"auto", "torch"}, "torch" gets the text of nameIds[1], while "red-eye",
            // which is not in keys, stays "red-eye".
            labels.add(i == -1 ? (String) mode : Strings.get(res, nameIds[i]));
        }
        return labels;
    }

    /**
     * The index of the name text that reads label, or -1.
     */
    static int indexOfLabel(Resources res, String label, int[] nameIds) {
        // Loads each name string and compares it to label; the first match wins, so two ids with
        // the same text return the lower index.
        for (int i = 0; i < nameIds.length; i++)
            if (Strings.get(res, nameIds[i]).equals(label))
                return i;
        return -1;
    }
}
