/*
 * Lists, by shared index, each clock app's package with its alarm-start and alarm-done broadcast
 * actions, so entry i of each array belongs to the same app.
 */
package net.ixletro.android.tasker;

/**
 * Alarm clock apps whose alarms the alarm events (305, 306) hear, with the broadcasts each sends
 * when an alarm goes off and when it is dismissed; the three arrays are parallel.
 */
final class AlarmPackages {
    static final String[] packages = {"com.android.deskclock", "com.google.android.deskclock", "com.android.alarmclock"};
    /**
     * The first two apps send the same broadcasts and differ only in package.
     */
    static final String[] alarmAlertActions = {"com.android.deskclock.ALARM_ALERT",
            "com.android.deskclock.ALARM_ALERT", "com.android.alarmclock.ALARM_ALERT"};
    static final String[] alarmDoneActions = {"com.android.deskclock.ALARM_DONE",
            "com.android.deskclock.ALARM_DONE", "com.android.alarmclock.ALARM_DONE"};

    private AlarmPackages() {
    }
}
