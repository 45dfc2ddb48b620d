/*
 * Tracks whether the app is holding the lock screen off, using one static KeyguardLock. disable
 * creates and disables a lock only when none is held, enable re-enables the held lock and forgets
 * it, and isEnabled reports the keyguard as on whenever no lock is held. The methods synchronize
 * on the class, so each test of the field and the assignment that follows happen together.
 */
package net.ixletro.android.tasker;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * The keyguard (lock screen) as the app holds it: %KEYG reads it, and an accepted Lock scene may
 * switch it off through ExecuteService.disableKeyguard.
 */
final class Keyguard
{
    // set while the app holds the keyguard off
    private static KeyguardManager.KeyguardLock keyguardLock = null;

    private Keyguard()
    {
    }

    static boolean isAvailable(Context context)
    {
        return context.getSystemService(Context.KEYGUARD_SERVICE) != null;
    }

    static synchronized boolean isEnabled()
    {
        return keyguardLock == null;
    }

    static synchronized void disable(Context context, String tag)
    {
        // A second disable while a lock is held does nothing, so at most one lock exists and a
        // single enable restores the keyguard.
        if (keyguardLock == null)
        {
            keyguardLock = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock(tag);
            keyguardLock.disableKeyguard();
        }
    }

    // the Keyguard action turned on gives the keyguard back
    static synchronized void enable()
    {
        if (keyguardLock != null)
            keyguardLock.reenableKeyguard();
        keyguardLock = null;
    }
}
