package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;

import java.util.Timer;

/**
 * A see-through activity for actions that need one ("Proxy Group": JavaScript with dialogs,
 * photos, ...). Its end goes to ExecuteService as proxyResult/proxyData, which the task parked
 * on the group then gets. JsiHandler brings a script's exit, error or timeout, and TimeoutTask
 * fires when the timer runs out.
 */
public final class ProxyTransparent
    extends Activity
{
    // the running script, if any
    ScriptUtils jsi = null;
    private Timer timer = null;

    @Override
    protected final void onCreate(Bundle state)
    {
        super.onCreate(state);
        throw new UnsupportedOperationException("gap: ProxyTransparent.onCreate");
    }

    final synchronized void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    static void dispatchJsiEvent(ProxyTransparent owner, String event, ExitStatus status, Bundle vars)
    {
        Log.debug("ProxyTransparent", "jsi event " + event);
        owner.jsi = null;
        owner.end(status == ExitStatus.Error ? ProxyResult.Error : ProxyResult.OK, vars);
    }

    // "timerExpiry" with no script running
    static void dispatchEvent(ProxyTransparent owner, String event)
    {
        Log.debug("ProxyTransparent", "event " + event);
        owner.end(ProxyResult.Error, null);
    }

    private void end(ProxyResult result, Bundle data)
    {
        cancelTimer();
        ExecuteService.setProxyResult(result, data);
        finish();
    }
}
