/*
 * Holds the broadcast actions indexed by option position. The array is empty, so no option maps to
 * an action.
 */
package net.ixletro.android.tasker;

/**
 * The broadcasts WidgetLocker (event 426) sends, one per entry of its event's option list (text
 * array 2), picked by the event's first argument. Their names are not known here, so none is
 * listed.
 */
final class WidgetLockerPackages {
    static final String[] actions = {};

    private WidgetLockerPackages() {
    }
}
