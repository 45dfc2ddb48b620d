/*
 * Tells whether a context type number lies in the state range, four to six inclusive.
 */
package net.ixletro.android.tasker;

/**
 * Facts about the context types of a profile (0 app, 1 time, 2 day, 3 location, 4-6 state, 7 event).
 */
final class ContextSpec {
    private ContextSpec() {
    }

    static boolean isStateSlot(int type) {
        return type >= 4 && type <= 6;
    }
}
