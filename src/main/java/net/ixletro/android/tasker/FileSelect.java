package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;

/**
 * The file and folder chooser; its pick comes back with the extra "path".
 */
final class FileSelect
{
    private FileSelect()
    {
    }

    static Intent createIntent(Context context, String rootDir, FileKind kind, String restrictedPath, boolean showHidden, boolean allowNew)
    {
        throw new UnsupportedOperationException("gap: FileSelect.createIntent");
    }
}
