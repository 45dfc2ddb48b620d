package net.ixletro.android.tasker;

/**
 * A profile's timer, as sent under "timer" to ProfileTimerHandler.
 */
final class TimerState {
    private final AttributeBundle bundle;

    TimerState(AttributeBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public String toString() {
        throw new UnsupportedOperationException("gap: TimerState.toString");
    }
}
