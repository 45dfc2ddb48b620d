/*
 * Embeds the Rhino JavaScript engine to run scripts with a task's local variables. Every entry
 * point builds an instance around a handler and the vars Bundle, then calls _eval. _eval copies
 * the "%" variables into the JS scope, evaluates the libraries and then the script, and copies the
 * lower-case globals that remain back into the Bundle. runScript runs on the caller's thread,
 * while runPureScript and runProxyScript start their own thread and report through messages. The
 * stopped and exited flags, shared between that thread and its controllers, decide whether a run
 * ends early and whether its end gets reported.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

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

    /**
     * Volatile because _stop is called from another thread while the script thread polls the flag
     * inside the instruction observer.
     */
    private volatile boolean stopped = false;
    // the script called exit()
    private boolean exited = false;

    /**
     * The running script notices this only at its next instruction check, at most 10000
     * instructions later. It then ends with "script stopped", and a proxy run sends no message
     * afterwards.
     */
    final void _stop()
    {
        stopped = true;
    }

    // the actions that scripts can call as functions
    static String [] _getImplementedActionDefinitions()
    {
        return new String [0];
    }

    // the libraries picked for arg 1 are file paths, one a line
    static String [] getLibraryLabels()
    {
        return new String [0];
    }

    // scripts get none of the dialog functions (alert, confirm, prompt)
    static boolean scriptHasDialogs(String script)
    {
        // (?s) lets . cross newlines, and \b stops the match on names like "myalert("; "x = prompt
        // ('a')" matches, as does the word inside a string or a JS comment. Null never matches.
        return script != null && script.matches("(?s).*\\b(alert|confirm|prompt)\\s*\\(.*");
    }

    // a test run from the editor on its own thread; the listener gets the result or the error in "text"
    static ScriptUtils runPureScript(Context context, int stackSize, int threadPriority, boolean autoExit, String script, String libraries, Bundle vars, ScriptResultListener listener)
    {
        // The listener is the handler, and vars is used directly, so the script's leftover
        // variables are written into the caller's Bundle.
        final ScriptUtils run = new ScriptUtils(listener, vars);
        final Thread thread = new Thread(null, () -> {
            final Message msg = listener.obtainMessage(1);
            try
            {
                // A normal end sends what 1 with the script's value, which is null for an
                // undefined result or after exit().
                msg.getData().putString("text", run._eval(script, libraries, 0));
            }
            catch (RuntimeException e)
            {
                // Any failure, including a stop or a timeout thrown from _eval, is sent as what 2
                // with the message.
                msg.what = 2;
                msg.getData().putString("text", e.getMessage());
            }
            // without auto exit a script that ends without exit() runs on until it is stopped
            if (msg.what == 2 || autoExit || run.exited)
                listener.sendMessage(msg);
        }, "jsi", stackSize);
        // The priority is clamped to Thread's range; for example, 20 becomes 10 and 0 becomes 1.
        thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, threadPriority)));
        thread.start();
        return run;
    }

    // a run for the proxy activity: its handler gets exit (1) or error (2, the text in "err")
    // exit (1) comes at the script's end with autoExit, else on exit(); the timer brings the timeout
    static ScriptUtils runProxyScript(Handler handler, String script, String libraries, Bundle vars, int timeout, boolean autoExit)
    {
        // A null Bundle is replaced so that _eval can still read its keys and store variables.
        final ScriptUtils run = new ScriptUtils(handler, vars == null ? new Bundle() : vars);
        new Thread(() -> {
            try
            {
                run._eval(script, libraries, timeout);
                // A stopped run reports nothing, so whoever stopped it does not get a late exit
                // message.
                if (!run.stopped && (autoExit || run.exited))
                    handler.sendEmptyMessage(1);
            }
            catch (RuntimeException e)
            {
                final Message msg = handler.obtainMessage(2);
                msg.getData().putString("err", e.getMessage());
                // A stop also surfaces here as an error, and this check keeps it from being
                // reported.
                if (!run.stopped)
                    handler.sendMessage(msg);
            }
        }, "jsi").start();
        return run;
    }

    // runs the script with the local vars (without their %) as JS variables and stores back the
    // lower case ones it leaves; timeout in seconds, 0 for none. The error of a failing script is thrown.
    // Without autoExit the script's end is not its exit: it ends on exit() or else times out.
    static String runScript(String script, String libraries, Bundle vars, int timeout, boolean autoExit)
    {
        final ScriptUtils run = new ScriptUtils(null, vars);
        // The deadline is fixed before _eval, so the wait below covers the whole timeout and not
        // the time left after it. For example, with 45 seconds and a script that ends in 5
        // seconds, the wait is about 40 seconds. With timeout 0 the deadline is now, so the
        // exception follows at once.
        final long end = System.currentTimeMillis() + timeout * 1000L;
        final String result = run._eval(script, libraries, timeout);
        if (!autoExit && !run.exited)
        {
            try
            {
                Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored so that the caller's thread can still see it; the
                // timeout exception is thrown either way.
                Thread.currentThread().interrupt();
            }
            // This comes whatever the wait did, so a script that neither exits nor auto-exits
            // always fails here.
            throw new RuntimeException("script timed out without exit()");
        }
        return result;
    }

    // exit() ends the script there, as its end would
    private static final class ScriptExit extends Error
    {
    }

    private String _eval(String script, String libraries, int timeout)
    {
        // A timeout of 0 means no deadline, because Long.MAX_VALUE is never passed.
        final long end = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
        // Each call builds its own factory, whose observer closes over this run's stopped flag and
        // deadline. Throwing Error from the observer ends the script, and the catch below turns it
        // into a RuntimeException with the message "script stopped".
        final org.mozilla.javascript.Context cx = new ContextFactory()
        {
            @Override
            protected void observeInstructionCount(org.mozilla.javascript.Context c, int count)
            {
                if (stopped || System.currentTimeMillis() > end)
                    throw new Error("script stopped");
            }
        }.enterContext();
        try
        {
            // Interpreted mode is the mode in which Rhino counts instructions and calls
            // observeInstructionCount; compiled code would never reach the stop and deadline
            // check.
            cx.setOptimizationLevel(-1);
            // The observer runs every 10000 instructions, which bounds how long a stop or a
            // deadline can go unnoticed.
            cx.setInstructionObserverThreshold(10000);
            final Scriptable scope = cx.initStandardObjects();
            // Only keys that start with "%" become JS names, without the "%"; for example,
            // "%count" becomes count. getString gives null for a value that is not a string.
            for (String key : localVars.keySet())
                if (key.startsWith("%"))
                    ScriptableObject.putProperty(scope, key.substring(1), localVars.getString(key));
            // Libraries run first, in line order and in the same scope, so the script sees their
            // definitions; blank lines are skipped. An unreadable file throws from readFile, which
            // ends the run before the script starts.
            if (libraries != null)
                for (String lib : libraries.split("\n"))
                    if (lib.trim().length() > 0)
                        cx.evaluateString(scope, readFile(lib.trim()), lib, 1, null);
            // exit is put in after the libraries, so it replaces any global named exit that a
            // library defined.
            ScriptableObject.putProperty(scope, "exit", new BaseFunction()
            {
                @Override
                public Object call(org.mozilla.javascript.Context c, Scriptable s, Scriptable thisObj, Object [] args)
                {
                    exited = true;
                    // ScriptExit unwinds out of evaluateString, and the catch just below ends the
                    // run the way a normal end would.
                    throw new ScriptExit();
                }
            });
            Object result = null;
            try
            {
                result = cx.evaluateString(scope, script, "script", 1, null);
            }
            catch (ScriptExit e)
            {
                // After exit() the result stays null, but the variables the script left are still
                // stored back below.
                Log.debug("ScriptUtils", "exit()");
            }
            // Only enumerable own ids come back. An id is stored when it is all lower case and "%"
            // plus it is a variable name, so count = 3 gives %count "3", while Total is skipped.
            for (Object id : scope.getIds())
                if (id instanceof String && ((String) id).equals(((String) id).toLowerCase()) && Variables.isVarName("%" + id))
                {
                    final Object value = scope.get((String) id, scope);
                    // Objects and functions, exit among them, and undefined or missing values are
                    // not stored, so only primitives come back as strings.
                    if (!(value instanceof Scriptable) && value != Scriptable.NOT_FOUND && !(value instanceof Undefined))
                        localVars.putString("%" + id, org.mozilla.javascript.Context.toString(value));
                }
            // An undefined or null result gives null; anything else goes through Rhino's ToString,
            // so 3 gives "3".
            return result == null || result instanceof Undefined ? null : org.mozilla.javascript.Context.toString(result);
        }
        catch (Error e)
        {
            // The runner threads and the callers catch only RuntimeException, so an Error from the
            // observer would otherwise escape them; its message is kept.
            throw new RuntimeException(e.getMessage());
        }
        finally
        {
            // Pairs with enterContext to release the Context bound to this thread, whether the
            // script ended, exited or threw.
            org.mozilla.javascript.Context.exit();
        }
    }

    private static String readFile(String path)
    {
        // The path goes through AppUtils.resolvePath, as the script file path does in
        // getScriptFromAction.
        try (InputStream in = new FileInputStream(AppUtils.resolvePath(path)))
        {
            return readAll(in);
        }
        catch (IOException e)
        {
            // The path is put into the message that the error handlers pass on, so the unreadable
            // library can be named.
            throw new RuntimeException("can't read " + path + ": " + e);
        }
    }

    private static String readAll(InputStream in) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte [] buf = new byte [4096];
        // Same read loop as readQuietly, but here an IOException reaches the caller.
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    // null when the script file can't be read
    static String getScriptFromAction(Context context, Param action)
    {
        final String arg = action.getStringArg(0).getValue();
        // For any code other than 131, arg 0 is the script text itself and is returned unchanged.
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
            // A missing or unreadable file is logged and returns null, which runJavaScript turns
            // into -3.
            Log.warn("ScriptUtils", "can't read script " + arg + ": " + e);
            return null;
        }
    }
}
