/*
 * Two constants for code elsewhere to read: an empty list of sender packages and a null broadcast
 * action.
 */
package net.ixletro.android.tasker;

/**
 * Screebl (event 424): the packages that send its broadcast and the broadcast itself. They are
 * not known here, so the event counts as unavailable.
 */
final class ScreeblPackages {
    static final String[] packages = {};
    static final String action = null;

    private ScreeblPackages() {
    }
}
