/*
 * Appends one space-separated line per action to a file in the app's private files directory,
 * opening it in append mode for each call and closing it afterwards.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The run log: one line per executed action (time, task, action index and code, status),
 * appended to runlog.txt in the app's files.
 */
final class RunLog
{
    static final String FILE_NAME = "runlog.txt";

    private RunLog()
    {
    }

    /**
     * Synchronized on the class, so lines written by concurrent runs don't interleave in the file.
     */
    static synchronized void logAction(Context context, SharedPreferences settings, ProfileTask task, int actionIndex, Param action, RunStatus status)
    {
        final String line = System.currentTimeMillis() + " " + task.getDisplayName() + " " + actionIndex + " " + action.getCode() + " " + status + "\n";
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true))
        {
            out.write(line);
        }
        catch (IOException e)
        {
            // A failed write is only logged; the action's own result is not affected.
            Log.warn("RunLog", "can't write " + FILE_NAME + ": " + e);
        }
    }
}
