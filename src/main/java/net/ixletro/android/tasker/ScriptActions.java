/*
 * Dispatches one action by its code to the script app, a shell process or the embedded JavaScript
 * runner, and turns each outcome into an ActionResult: -1 when the action ran and -3 when it could
 * not. Arguments are read through text, which calls ExecuteService.getArgValue with the task's
 * vars and maps null to an empty string. Shell output goes back through store into the variables
 * that later arguments name. runShell drains stdout and stderr on two threads while it waits, and
 * runJavaScript either hands the script to the proxy activity or runs it on the calling thread.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs the actions of category 103 for ExecuteService.executeAction.
 */
final class ScriptActions
{
    private static final String SCRIPTING = "com.googlecode.android_scripting";

    private ScriptActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        // A code with no case here is logged and fails with -3, so a new code must be added both
        // to this switch and to its category.
        switch (action.getCode())
        {
        case 112:
            return runScriptApp(service, action, vars);
        case 123:
            return runShell(service, action, vars);
        case 129:
        // Both codes share one path, and ScriptUtils.getScriptFromAction tells them apart by code
        // when it reads arg 0.
        case 131:
            return runJavaScript(service, action, vars);
        default:
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return new ActionResult(-3);
        }
    }

    // the script app runs the named script from its folder, in a terminal or in the background
    private static ActionResult runScriptApp(ExecuteService service, Param action, Bundle vars)
    {
        final String name = text(service, action, 0, vars);
        final boolean terminal = action.getBoolArg(1).getValue();
        final Intent intent = new Intent(SCRIPTING + (terminal ? ".action.LAUNCH_FOREGROUND_SCRIPT" : ".action.LAUNCH_BACKGROUND_SCRIPT"))
            .setComponent(new ComponentName(SCRIPTING, SCRIPTING + ".activity.ScriptingLayerServiceLauncher"))
            .putExtra(SCRIPTING + ".extra.SCRIPT_PATH", name.startsWith("/") ? name : AppUtils.resolvePath("sl4a/scripts/" + name))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final String extras = text(service, action, 2, vars);
        // The args extra is added only when arg 2 expands to something, so an empty argument sends
        // no extra at all.
        if (extras.length() > 0)
            intent.putExtra(SCRIPTING + ".extra.SCRIPT_ARGS", extras);
        // Asking the package manager first turns a missing script app into a logged -3, instead of
        // the ActivityNotFoundException that startActivity would throw.
        if (service.getPackageManager().resolveActivity(intent, 0) == null)
        {
            Log.warn("E", "no app runs script " + name);
            return new ActionResult(-3);
        }
        service.startActivity(intent);
        return new ActionResult(-1);
    }

    // a shell process (su when root is asked); output, errors and exit code go to the named vars
    private static ActionResult runShell(ExecuteService service, Param action, Bundle vars)
    {
        final String command = text(service, action, 0, vars);
        // An unset timeout becomes 0, which the wait below reads as no limit.
        final int timeout = action.getIntArg(1).hasValue() ? action.getIntArg(1).getValue() : 0;
        try
        {
            final Process process = new ProcessBuilder(action.getBoolArg(2).getValue() ? "su" : "sh", "-c", command).start();
            // Closing stdin gives a command that reads input an immediate end of input, so it does
            // not wait for input that never comes.
            process.getOutputStream().close();
            final String [] streams = new String [2];
            // Each stream is read on its own thread so that a command writing a lot to one pipe
            // cannot block while this thread waits for it to exit; each thread fills its own slot
            // of streams.
            final Thread output = new Thread(() -> streams [0] = readQuietly(process.getInputStream()));
            final Thread errors = new Thread(() -> streams [1] = readQuietly(process.getErrorStream()));
            output.start();
            errors.start();
            // With a positive timeout, waitFor returns false once the limit passes; the process is
            // then destroyed and nothing is stored. With timeout 0 the short-circuit skips
            // straight to the unlimited wait.
            if (timeout > 0 && !process.waitFor(timeout, TimeUnit.SECONDS))
            {
                process.destroy();
                Log.warn("E", "shell timed out: " + command);
                return new ActionResult(-3);
            }
            // This returns at once after a timed wait that succeeded. The joins come after it so
            // that both slots hold the full output before store reads them.
            process.waitFor();
            output.join();
            errors.join();
            // Args 3, 4 and 5 name the variables for stdout, stderr and the exit code; any of them
            // may be left unnamed.
            store(service, action, 3, streams [0], vars);
            store(service, action, 4, streams [1], vars);
            store(service, action, 5, String.valueOf(process.exitValue()), vars);
            // Only exit code 0 counts as success; for example, a command that exits 1 still has
            // its output stored but yields -3.
            return new ActionResult(process.exitValue() == 0 ? -1 : -3);
        }
        catch (IOException | InterruptedException e)
        {
            Log.warn("E", "shell " + command + ": " + e);
            return new ActionResult(-3);
        }
    }

    // JavaScriptlet (the text of arg 0) or JavaScript (the file that arg 0 names) with its libraries and timeout
    private static ActionResult runJavaScript(ExecuteService service, Param action, Bundle vars)
    {
        final String script = ScriptUtils.getScriptFromAction(service, action);
        if (script == null)
            return new ActionResult(-3);
        // An unset timeout means 45 seconds.
        final int timeout = action.getIntArg(3).hasValue() ? action.getIntArg(3).getValue() : 45;
        // an unset switch is on by default, as the editor shows it
        final boolean autoExit = action.getBoolArg(2).isSet() ? action.getBoolArg(2).getValue() : ActionSpecs.isArgTrue(action.getCode(), 2);
        // A script that calls alert, confirm or prompt needs the proxy activity. It gets a copy of
        // vars, so its changes never reach this task's vars, and -1 is returned without waiting
        // for the script.
        if (ScriptUtils.scriptHasDialogs(script))
        {
            service.startProxy(new Intent().putExtra("script", script).putExtra("libs", text(service, action, 1, vars))
                .putExtra("timeout", timeout).putExtra("autoexit", autoExit).putExtra("vars", new Bundle(vars)));
            return new ActionResult(-1);
        }
        try
        {
            // Otherwise the script runs on this thread and blocks until it ends, exits or times
            // out. Its error, including a timeout without exit(), arrives as a RuntimeException
            // and becomes -3.
            ScriptUtils.runScript(script, text(service, action, 1, vars), vars, timeout, autoExit);
            return new ActionResult(-1);
        }
        catch (RuntimeException e)
        {
            Log.warn("E", "script: " + e.getMessage());
            return new ActionResult(-3);
        }
    }

    /**
     * Mapping null to "" lets callers call length and startsWith without a null check.
     */
    private static String text(ExecuteService service, Param action, int argIndex, Bundle vars)
    {
        final String text = ExecuteService.getArgValue(service, argIndex, action, vars);
        return text == null ? "" : text;
    }

    private static void store(ExecuteService service, Param action, int argIndex, String value, Bundle vars)
    {
        final String name = service.getVarNameArg(action, argIndex, vars);
        // A missing variable name means the caller did not ask for that result. One trailing
        // newline is dropped, so "ok\n" is stored as "ok" but "ok\n\n" is stored as "ok\n".
        if (name != null)
            Variables.storeVarIn(service, name, value.endsWith("\n") ? value.substring(0, value.length() - 1) : value, true, vars);
    }

    private static String readQuietly(InputStream in)
    {
        try
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte [] buf = new byte [4096];
            // Reads until read returns 0 or -1, then decodes everything as UTF-8. A read error
            // yields "" instead of an exception, so a failing stream never stops the shell action.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
        catch (IOException e)
        {
            return "";
        }
    }
}
