/*
 * Reads editor settings from the SharedPreferences passed in, under fixed key names.
 */
package net.ixletro.android.tasker;

import android.content.SharedPreferences;

/**
 * The user's settings that the editors read.
 */
final class Settings
{
    static final String BEGINNER_MODE = "beginnerMode";

    private Settings()
    {
    }

    /** Beginner mode: the editors leave out the advanced parts of an action. */
    static boolean isBeginnerMode(SharedPreferences prefs)
    {
        // A missing key reads as false, so beginner mode stays off until a value is stored.
        return prefs.getBoolean(BEGINNER_MODE, false);
    }
}
