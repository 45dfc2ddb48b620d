/*
 * Decides kid mode once per process by trying to open the asset kid/data.xml, and caches the
 * answer in a static Boolean. Separately, it reports whether the state prefs hold a pending
 * auto-import.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Kid mode: a standalone app made from a project carries its data as the asset kid/data.xml.
 */
final class Kid
{
    /**
     * Null until the first isKid call, then TRUE or FALSE for the rest of the process.
     */
    private static Boolean kid = null;

    private Kid()
    {
    }

    static synchronized boolean isKid(Context context)
    {
        if (kid == null)
        {
            try
            {
                final InputStream in = context.getAssets().open("kid/data.xml");
                // Only the asset's presence matters, so the stream is closed without being read.
                in.close();
                kid = Boolean.TRUE;
            }
            catch (IOException e)
            {
                kid = Boolean.FALSE;
            }
        }
        return kid;
    }

    // an auto-import recorded by IntentPortal.recordImportDetails and not yet done
    static boolean hasPendingImport(Context context)
    {
        return AppUtils.getStatePrefs(context).contains("autoImportFile");
    }
}
