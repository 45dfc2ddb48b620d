/*
 * A plain holder whose single view field starts null until another class assigns it.
 */
package net.ixletro.android.tasker;

import android.widget.TextView;

/**
 * The properties of a profile as shown to the user; ProfileTimerHandler writes its timer line.
 */
final class ProfileProperties {
    TextView timerLabel;
}
