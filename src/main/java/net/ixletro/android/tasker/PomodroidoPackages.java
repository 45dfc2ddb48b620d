/*
 * A holder class with no instances; code that picks from actions must expect a zero-length array.
 */
package net.ixletro.android.tasker;

/**
 * The broadcasts Pomodroido (event 444) sends, one per entry of its event's option list (text
 * array 4), picked by the event's first argument. Their names are not known here, so none is
 * listed.
 */
final class PomodroidoPackages {
    static final String[] actions = {};

    private PomodroidoPackages() {
    }
}
