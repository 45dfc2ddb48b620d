package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Shows the app's help pages.
 */
final class HTMLView
{
    private HTMLView()
    {
    }

    static void show(Context context, String page, int anchor, HelpStyle style)
    {
        throw new UnsupportedOperationException("gap: HTMLView.show");
    }

    static void open(Context context, String page)
    {
        throw new UnsupportedOperationException("gap: HTMLView.open");
    }
}
