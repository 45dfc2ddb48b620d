/*
 * Turns accessibility events into input for the monitor. A window change updates the foreground
 * app, stores the event text in a variable slot and sends a report intent. A notification change
 * stores the text in another slot and sends its own report. Clicks and long clicks go straight to
 * the monitor. The static running flag follows the service's binding, while isEnabled reads the
 * user's setting, so the two can differ: for example, the service can be enabled but not yet
 * connected.
 */
package net.ixletro.android.tasker;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service: it reports window and notification events to the monitor
 * (%WIN, %NTITLE and events 461-463 need it).
 */
public final class MyAccessibilityService
    extends AccessibilityService
{
    /**
     * Volatile so that a read from any thread sees the latest change made by the lifecycle
     * callbacks.
     */
    private static volatile boolean running = false;

    static boolean isRunning()
    {
        return running;
    }

    // switched on in the system's accessibility settings
    static boolean isEnabled(Context context)
    {
        // The setting holds a colon-separated list of flattened component names, or is null or
        // empty when no service is enabled.
        final String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (!TextUtils.isEmpty(enabled))
        {
            final ComponentName ours = new ComponentName(context, MyAccessibilityService.class);
            // Each entry is parsed rather than compared as a string, so a short-class form and a
            // full-class form of the same component both match; an entry that fails to parse gives
            // null, which equals rejects.
            for (String name: enabled.split(":"))
                if (ours.equals(ComponentName.unflattenFromString(name)))
                    return true;
        }
        return false;
    }

    @Override
    protected final void onServiceConnected()
    {
        // Set only once the system has bound the service, not when the user switches it on in
        // settings.
        running = true;
    }

    @Override
    public final void onDestroy()
    {
        running = false;
        super.onDestroy();
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event)
    {
        // The event's text parts are joined with spaces: for example, "Inbox" and "3 new" give
        // "Inbox 3 new", and an empty list gives "".
        final String text = TextUtils.join(" ", event.getText());
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        {
            // Some windows carry no package or class; then the recorded foreground app is left
            // unchanged, but the variable and the report still go out.
            if (event.getPackageName() != null && event.getClassName() != null)
                MonitorService.setForegroundApp(new ComponentName(event.getPackageName().toString(), event.getClassName().toString()));
            Variables.setVarByIndex(this, 99, text);
            report("net.ixletro.android.tasker.NWINNY", event, text);
        }
        else if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
        {
            Variables.setVarByIndex(this, 60, text);
            report("net.ixletro.android.tasker.NNORUM", event, text);
        }
        // the button or view clicked (462), with its click type: these event types are 1 and 2
        else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED || event.getEventType() == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED)
            MonitorService.dispatchIntent(this, new Intent("net.ixletro.android.tasker.ACCESSY").putExtra("text", text).putExtra("click", event.getEventType()), -1);
    }

    // the new window (463) and the new notification (461) events, for the monitor
    private void report(String action, AccessibilityEvent event, String text)
    {
        // The package extra is added only when the event has a package, so receivers must handle
        // its absence.
        final Intent intent = new Intent(action);
        intent.putExtra("text", text);
        if (event.getPackageName() != null)
            intent.putExtra("pkg", event.getPackageName().toString());
        MonitorService.dispatchIntent(this, intent, -1);
    }

    @Override
    public final void onInterrupt()
    {
        // no feedback of ours to interrupt
    }
}
