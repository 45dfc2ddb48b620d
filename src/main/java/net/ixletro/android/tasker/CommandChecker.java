/*
 * Reports whether a regular file with the given name exists in any PATH directory. It does not
 * check that the file can be run.
 */
package net.ixletro.android.tasker;

import java.io.File;

/**
 * Finds shell commands on the search path.
 */
final class CommandChecker {
    private CommandChecker() {
    }

    static boolean hasCommand(String name) {
        String path = System.getenv("PATH");
        // With no PATH set, nothing is searched and the result is false.
        if (path != null)
            for (String dir : path.split(File.pathSeparator))
                if (dir.length() > 0 && new File(dir, name).isFile())
                    return true;
        return false;
    }
}
