package net.ixletro.android.tasker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * The monitor: it watches the device for the enabled profiles' contexts and keeps the device
 * state that the built-in variables read (screen, last app, cell).
 */
public final class MonitorService
    extends Service
{
    private static volatile MonitorService running = null;

    private static volatile boolean screenOn = false;
    private static volatile ComponentName lastApp = null;
    // -1 until the phone reports
    private static volatile int cellSignal = -1;
    private static volatile int cellService = -1;
    private static volatile String cellId = null;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            dispatchIntent(context, intent, -1);
        }
    };

    private final PhoneStateListener phoneListener = new PhoneStateListener()
    {
        @Override
        public void onSignalStrengthsChanged(SignalStrength strength)
        {
            cellSignal = strength.getLevel();
        }

        @Override
        public void onServiceStateChanged(ServiceState state)
        {
            cellService = state.getState();
        }

        @Override
        public void onCellLocationChanged(CellLocation location)
        {
            cellId = (location == null) ? null : location.toString();
        }
    };

    static boolean isScreenOn()
    {
        return screenOn;
    }

    static ComponentName getLastApp()
    {
        return lastApp;
    }

    static int getCellSignal()
    {
        return cellSignal;
    }

    // ServiceState's state, -1 when unknown
    static int getCellService()
    {
        return cellService;
    }

    static String getCellId()
    {
        return cellId;
    }

    /**
     * Hands an intent (a device event, a variable change) to the running monitor, which judges
     * the profiles' contexts against it. code -1 matches by the intent's action.
     */
    static void dispatchIntent(Context context, Intent intent, int code)
    {
        final MonitorService monitor = running;
        if (monitor != null)
            monitor.handleIntent(intent, code);
    }

    private void handleIntent(Intent intent, int code)
    {
        throw new UnsupportedOperationException("gap: MonitorService.handleIntent");
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();
        screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try
        {
            if (tm != null)
                tm.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION);
        }
        catch (SecurityException e)
        {
            // without the phone or location permission the cell variables stay unknown
            Log.warn("M", "no cell updates: " + e);
        }
        running = this;
    }

    @Override
    public final void onDestroy()
    {
        running = null;
        unregisterReceiver(screenReceiver);
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent)
    {
        return null;
    }
}
