/*
 * Turns messages from the JS interpreter into events for its ProxyTransparent owner, keyed on the
 * message's what code. Code 1 reports a normal exit with the interpreter's local variables, code 2
 * reports an error, code 3 a timeout, and any other code is logged and reported as unknown. Codes
 * 2 and 3 send no variables, and only code 2 reads the message's data bundle.
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

final class JsiHandler extends Handler {
  final ProxyTransparent owner;

  JsiHandler(ProxyTransparent parent) {
      this.owner = parent;
  }

  @Override
  public final void handleMessage(Message jsiMessage) {
    switch (jsiMessage.what) {
      case 1:
        // jsi sends exit message
        Log.debug("ProxyTransparent", "jsi exit have vars " + (owner.jsi._getLocalVars() != null));
        ProxyTransparent.dispatchJsiEvent(owner, "jsiExit", ExitStatus.None, owner.jsi._getLocalVars());
        break;

      case 2:
        // jsi error message
        Log.debug("ProxyTransparent", "jsi error");
        // The error details travel in the message's data bundle and are shown before the jsiError
        // event goes out.
        ErrorFlash.flashErrorBundle(owner, jsiMessage.getData());
        ProxyTransparent.dispatchJsiEvent(owner, "jsiError", ExitStatus.Error, null);
        break;

      case 3:
        // jsi timeout
        Log.debug("ProxyTransparent", "jsi timeout");
        // TimeoutTask sends this code through the interpreter's handler with sendEmptyMessage(3)
        // when the timer expires while an interpreter exists.
        ProxyTransparent.dispatchJsiEvent(owner, "jsiTimeout", ExitStatus.Error, null);
        break;

      default:
        Log.warn("ProxyTransparent", "jsiHandler: unexpected JSI what " + jsiMessage.what);
        ProxyTransparent.dispatchJsiEvent(owner, "jsiUnknown", ExitStatus.Error, owner.jsi._getLocalVars());
    }
  }
}
