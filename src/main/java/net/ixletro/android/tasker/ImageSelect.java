package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

/**
 * The icon chooser (built-in icons, app icons, image files); flags choose what it offers.
 */
final class ImageSelect
{
    private ImageSelect()
    {
    }

    static Intent createIntent(Context context, int flags)
    {
        throw new UnsupportedOperationException("gap: ImageSelect.createIntent");
    }

    /** The names of the installed icon sets. */
    static List getIconNames(boolean withBuiltin, boolean withApps)
    {
        throw new UnsupportedOperationException("gap: ImageSelect.getIconNames");
    }

    /** The picked icon, null when the icon was cleared. */
    static Attribute getResult(Intent data)
    {
        throw new UnsupportedOperationException("gap: ImageSelect.getResult");
    }

    static Attribute getIcon(Bundle extras)
    {
        throw new UnsupportedOperationException("gap: ImageSelect.getIcon");
    }
}
