package net.ixletro.android.tasker;

import android.content.Intent;

/**
 * The app (or activity) chooser; its pick comes back as the bundle "ssc", read by AppSelection.
 */
final class AppSelect
{
    private AppSelect()
    {
    }

    static Intent createIntent(boolean apps, boolean multiple, boolean activities, String current)
    {
        throw new UnsupportedOperationException("gap: AppSelect.createIntent");
    }
}
