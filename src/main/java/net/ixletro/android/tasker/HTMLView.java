/*
 * Opens a help page in a WebView inside a new Dialog; open shows a page from its top.
 */
package net.ixletro.android.tasker;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

/**
 * Shows the app's help pages, which ship under the assets' help folder, in a dialog.
 */
final class HTMLView
{
    static final String ROOT = "file:///android_asset/";

    private HTMLView()
    {
    }

    // anchor -1: the top of the page
    static void show(Context context, String page, int anchor, HelpStyle style)
    {
        WebView web = new WebView(context);
        // The page is a path under the asset root and the anchor becomes a fragment: page
        // "help/x.html" with anchor 3 loads ROOT plus "help/x.html#3".
        web.loadUrl(ROOT + page + (anchor == -1 ? "" : "#" + anchor));
        Dialog dialog = new Dialog(context);
        dialog.setContentView(web);
        dialog.show();
    }

    static void open(Context context, String page)
    {
        show(context, page, -1, HelpStyle.Inform);
    }
}
