package net.ixletro.android.tasker;

import java.util.TimerTask;

/**
 * Fires when the timer expires. Without a running jsi the activity gets "timerExpiry"; with one,
 * the timeout goes to jsi as message 3.
 */
final class TimeoutTask extends TimerTask {
	final ProxyTransparent owner;

	TimeoutTask(ProxyTransparent requester) {
		this.owner = requester;
	}

	@Override
	public final void run() {
		// The timer is cancelled before either path runs.
		owner.cancelTimer();

		if (owner.jsi == null) {
			//tell the activity
			ProxyTransparent.dispatchEvent(owner, "timerExpiry");
		} else {
			// have jsi, so send it timeout message
			Log.debug("ProxyTransparent", "send timeout");
			owner.jsi._getHandler().sendEmptyMessage(3);
		}
	}
}
