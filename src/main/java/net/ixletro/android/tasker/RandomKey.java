/*
 * Builds a key name from a fresh SecureRandom long in zero-padded hex, so 31 gives
 * 000000000000001f and a negative value still gives 16 digits.
 */
package net.ixletro.android.tasker;

import java.security.SecureRandom;

/**
 * Names for encryption keys that the user left unnamed.
 */
final class RandomKey
{
    private RandomKey()
    {
    }

    /** 16 random hex digits. */
    static String create()
    {
        return String.format("%016x", new SecureRandom().nextLong());
    }
}
