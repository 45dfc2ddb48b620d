package net.ixletro.android.tasker;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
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
    private static volatile boolean running = false;

    static boolean isRunning()
    {
        return running;
    }

    // switched on in the system's accessibility settings
    static boolean isEnabled(Context context)
    {
        final String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (!TextUtils.isEmpty(enabled))
        {
            final ComponentName ours = new ComponentName(context, MyAccessibilityService.class);
            for (String name: enabled.split(":"))
                if (ours.equals(ComponentName.unflattenFromString(name)))
                    return true;
        }
        return false;
    }

    @Override
    protected final void onServiceConnected()
    {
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
        throw new UnsupportedOperationException("gap: MyAccessibilityService.onAccessibilityEvent");
    }

    @Override
    public final void onInterrupt()
    {
        // no feedback of ours to interrupt
    }
}
