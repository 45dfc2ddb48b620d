/*
 * Wraps a timer bundle for display and reads only its "from" and "to" minute counts. Each is 0
 * when absent, so an empty bundle shows 00:00 - 00:00.
 */
package net.ixletro.android.tasker;

import java.util.Locale;

/**
 * A profile's timer, as sent under "timer" to ProfileTimerHandler.
 */
final class TimerState {
    private final AttributeBundle bundle;

    TimerState(AttributeBundle bundle) {
        this.bundle = bundle;
    }

    // the window of the profile's time context, as "hh:mm - hh:mm"
    @Override
    public String toString() {
        int from = bundle.getInt("from", 0), to = bundle.getInt("to", 0);
        return String.format(Locale.ROOT, "%02d:%02d - %02d:%02d", from / 60, from % 60, to / 60, to % 60);
    }
}
