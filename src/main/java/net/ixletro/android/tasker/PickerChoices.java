/*
 * Builds, once when the class loads, the folders a directory picker starts from: the external
 * storage root first, then the standard public folders under it in a fixed order. The paths stay
 * as they were at that first use.
 */
package net.ixletro.android.tasker;

import java.io.File;
import android.os.Environment;
/**
 * The places HasArgsEdit.showDirectoryPicker offers to pick a folder from.
 */
final class PickerChoices
{
    static final String[] items = items();

    private PickerChoices()
    {
    }

    private static String[] items()
    {
        String[] dirs = {Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
                Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOCUMENTS};
        File root = Environment.getExternalStorageDirectory();
        // One extra slot for the root, so with the six folders the array holds seven paths, root
        // at index 0.
        String[] places = new String[dirs.length + 1];
        places[0] = root.getPath();
        for (int i = 0; i < dirs.length; i++)
            places[i + 1] = new File(root, dirs[i]).getPath();
        return places;
    }
}
