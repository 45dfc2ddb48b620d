/*
 * Holds an action-name table for OpenWatch; it is empty, and the private constructor keeps the
 * class from being instantiated.
 */
package net.ixletro.android.tasker;

/**
 * The broadcasts OpenWatch (event 427) sends, one per entry of its event's option list (text
 * array 83), picked by the event's first argument. Their names are not known here, so none is
 * listed.
 */
final class OpenWatchPackages {
    static final String[] actions = {};

    private OpenWatchPackages() {
    }
}
