/*
 * Holds broadcast action names indexed by an event's first argument. The array is empty, and the
 * private constructor keeps the class from being instantiated.
 */
package net.ixletro.android.tasker;

/**
 * The broadcasts Kaloer Clock (event 428) sends, one per entry of its event's option list (text
 * array 69), picked by the event's first argument. Their names are not known here, so none is
 * listed.
 */
final class KaloerPackages {
    static final String[] actions = {};

    private KaloerPackages() {
    }
}
