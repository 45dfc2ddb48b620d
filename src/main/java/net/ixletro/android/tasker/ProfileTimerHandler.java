/*
 * Shows timer updates on a profile's properties screen: a message with what 0 carries the timer
 * state as a nested bundle under "timer", which is rebuilt and written as text to the timer label.
 * Other codes are ignored.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class ProfileTimerHandler extends Handler {
  final ProfileProperties owner;

  ProfileTimerHandler(ProfileProperties owner) {
      this.owner = owner;
  }

  @Override
  public final void handleMessage(Message msg) {
    if(msg.what == 0) {
      TimerState timer = new TimerState(new AttributeBundle(msg.getData().getBundle("timer")));
      owner.timerLabel.setText(timer.toString());
    }
  }
}
