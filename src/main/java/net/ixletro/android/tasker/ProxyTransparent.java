/*
 * Runs a script inside a transparent activity and reports a single outcome. onCreate starts a
 * timeout timer and then the script; whichever ends first, the script through dispatchJsiEvent or
 * the timer through dispatchEvent, calls end. end cancels the timer, hands the result and
 * variables to ExecuteService and finishes the activity.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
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
        // the script, its libraries, its timeout in seconds, auto exit and the task's local vars come as extras
        final Intent intent = getIntent();
        final String script = intent.getStringExtra("script");
        // Without a script nothing is started, and the task gets Error with no data.
        if (script == null)
        {
            end(ProxyResult.Error, null);
            return;
        }
        // Defaults to 45 seconds; the timer gets it in milliseconds, so 45 becomes 45000, while
        // the script runner gets the seconds as given.
        final int timeout = intent.getIntExtra("timeout", 45);
        timer = new Timer();
        timer.schedule(new TimeoutTask(this), timeout * 1000L);
        jsi = ScriptUtils.runProxyScript(new JsiHandler(this), script, intent.getStringExtra("libs"), intent.getBundleExtra("vars"), timeout, intent.getBooleanExtra("autoexit", true));
    }

    /**
     * Synchronized and clears the field, so a second call, such as the one from end, does nothing.
     */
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
        if (owner.jsi != null)
            owner.jsi._stop();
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
        // Cancelling first keeps a pending timeout from firing after the script has already ended.
        cancelTimer();
        ExecuteService.setProxyResult(result, data);
        finish();
    }
}
