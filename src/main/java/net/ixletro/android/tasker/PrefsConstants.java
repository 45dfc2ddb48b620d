/*
 * Fixed file names used where SharedPreferences are opened, so every reader and writer uses the
 * same file.
 */
package net.ixletro.android.tasker;

/**
 * Names of the app's SharedPreferences files.
 */
final class PrefsConstants
{
    static final String PREFS_FILE = "net.ixletro.android.tasker_preferences";
    // global variables, one string entry per name
    static final String VARIABLES_PREFS_NAME = "net.ixletro.android.tasker.variables";

    private PrefsConstants()
    {
    }
}
