/*
 * Writes text to export.txt in the app's storage folder and reports the path written, or null when
 * there is no folder or the write fails; every export targets the same file name.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.io.File;

/**
 * Writes exported text to one file in the storage folder.
 */
final class DataExporter {
    private DataExporter() {
    }

    // null when there is no storage folder
    static File getExportFile(Context context) {
        File dir = UiHelper.getStorageDir();
        return dir == null ? null : new File(dir, "export.txt");
    }

    // the path written, or null when writing failed
    static String exportText(Context context, String text) {
        File file = getExportFile(context);
        return file != null && AppUtils.writeText(text, file, false) ? file.getPath() : null;
    }
}
