package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * JavaScript for actions 129 (JavaScriptlet, the script is the text of arg 0) and 131
 * (JavaScript, arg 0 names a script file). An instance is one running script: it reports exit (1),
 * error (2) and timeout (3) to its handler and keeps the script's local variables. The members
 * whose names start with "_" are the Java side, not offered to scripts.
 */
final class ScriptUtils
{
    private final Handler handler;
    private final Bundle localVars;

    private ScriptUtils(Handler handler, Bundle localVars)
    {
        this.handler = handler;
        this.localVars = localVars;
    }

    final Handler _getHandler()
    {
        return handler;
    }

    final Bundle _getLocalVars()
    {
        return localVars;
    }

    final void _stop()
    {
        throw new UnsupportedOperationException("gap: ScriptUtils._stop");
    }

    // the actions that scripts can call as functions
    static String [] _getImplementedActionDefinitions()
    {
        throw new UnsupportedOperationException("gap: ScriptUtils._getImplementedActionDefinitions");
    }

    static String [] getLibraryLabels()
    {
        throw new UnsupportedOperationException("gap: ScriptUtils.getLibraryLabels");
    }

    static boolean scriptHasDialogs(String script)
    {
        throw new UnsupportedOperationException("gap: ScriptUtils.scriptHasDialogs");
    }

    static ScriptUtils runPureScript(Context context, int stackSize, int threadPriority, boolean autoExit, String script, String libraries, Bundle vars, ScriptResultListener listener)
    {
        throw new UnsupportedOperationException("gap: ScriptUtils.runPureScript");
    }

    // null when the script file can't be read
    static String getScriptFromAction(Context context, Param action)
    {
        final String arg = action.getStringArg(0).getValue();
        if (action.getCode() != 131)
            return arg;
        try (InputStream in = new FileInputStream(AppUtils.resolvePath(arg)))
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte [] buf = new byte [4096];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
        catch (IOException e)
        {
            Log.warn("ScriptUtils", "can't read script " + arg + ": " + e);
            return null;
        }
    }
}
