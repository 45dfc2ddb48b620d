/*
 * Holds an empty action array and no other state; the private constructor prevents instances.
 */
package net.ixletro.android.tasker;

/**
 * The broadcasts Gentle Alarm (event 446) sends, one per entry of its event's option list (text
 * array 89), picked by the event's first argument. Their names are not known here, so none is
 * listed.
 */
final class GentleAlarmPackages {
    static final String[] actions = {};

    private GentleAlarmPackages() {
    }
}
