/*
 * Keeps the enabled profiles' contexts judged against the device and runs their tasks. onCreate
 * starts the screen and phone listeners and publishes the instance in running. onStartCommand
 * loads the active data, registers the receivers, sensors and location updates those profiles need
 * (listen), and judges them. Every change is handled on the main thread, either straight from a
 * listener or posted through handler by the static entry points, and goes into handleIntent for
 * broadcasts and checkProfiles for judging. checkProfiles runs enter and exit tasks when a
 * profile's activity changes and writes the active and enabled names to variables 63 and 64.
 */
package net.ixletro.android.tasker;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The monitor: it watches the device for the enabled profiles' contexts and keeps the device
 * state that the built-in variables read (screen, last app, cell).
 */
public final class MonitorService
    extends Service
{
    /**
     * The instance between onCreate and onDestroy, null otherwise; static callers copy it into a
     * local once, so it cannot turn null between the test and the use.
     */
    private static volatile MonitorService running = null;
    // the broadcasts of Variables' changes (events 3050 and 3060)
    private static final String VAR_SET = "net.ixletro.android.tasker.VSETUM";
    private static final String VAR_CLEARED = "net.ixletro.android.tasker.VCLEARUM";

    /**
     * First set in onCreate from PowerManager, then by screenReceiver.
     */
    private static volatile boolean screenOn = false;
    private static volatile ComponentName lastApp = null;
    /**
     * Set only by setForegroundApp; app contexts are judged against it.
     */
    private static volatile ComponentName foregroundApp = null;
    // -1 until the phone reports
    private static volatile int cellSignal = -1;
    private static volatile int cellService = -1;
    private static volatile String cellId = null;
    // the number of the call in progress as the phone gave it; null when none
    private static volatile String callNumber = null;
    // states with separate start and end broadcasts that have started (see StateInfo)
    private static final Set enteredStates = new HashSet(); // Integer
    /**
     * The latest location from fixListener, or the last known network fix when listen starts;
     * place contexts are judged against it, and it is null until one is known.
     */
    private static volatile Location fix = null;

    // everything is judged on the main thread, in the order the changes came
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until onStartCommand loads it; while it is null, handleIntent and checkProfiles return
     * at once.
     */
    private SceneManager data = null;
    // ids of the profiles that are active now
    private final Set active = new HashSet(); // Integer
    /**
     * Synchronized on itself, because getConnectedDevices copies it for static callers.
     */
    private final Set btDevices = new HashSet(); // BluetoothDevice
    // the number of the call that rings and is not answered yet ("" when it gave none); null when none
    private String ringing = null;
    /**
     * The comma-joined lists last written to variables 63 and 64; null at first, so the first
     * check always writes both.
     */
    private String activeNames = null;
    private String enabledNames = null;
    /**
     * Whether contextReceiver is registered, so that it is unregistered only then (unregistering a
     * receiver that is not registered throws).
     */
    private boolean listening = false;
    /**
     * Whether fixListener has updates to remove.
     */
    private boolean locating = false;
    private final List intentReceivers = new ArrayList(); // BroadcastReceiver, one per intent-received profile

    // the broadcasts that the enabled profiles' events and states are heard by
    private final BroadcastReceiver contextReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handleIntent(intent, -1);
        }
    };

    private final LocationListener fixListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // Each fix judges all profiles again, so place contexts follow the latest location.
            fix = location;
            checkProfiles();
        }
    };

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any action other than screen on counts as off, and the broadcast is passed on as an
            // event through the handler, like other dispatches.
            screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            dispatchIntent(context, intent, -1);
        }
    };

    private final PhoneStateListener phoneListener = new PhoneStateListener()
    {
        @Override
        public void onSignalStrengthsChanged(SignalStrength strength)
        {
            // getLevel gives 0 to 4, so -1 still means the phone has not reported.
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
            // The cell id is the CellLocation's toString, or null when none is given.
            cellId = (location == null) ? null : location.toString();
        }

        // the call state (40) is judged again; an answered call keeps the number it rang with
        @Override
        public void onCallStateChanged(int state, String number)
        {
            // For example, ringing with "555" and then off-hook with an empty number still reports
            // "555"; only idle clears it.
            if (state == TelephonyManager.CALL_STATE_IDLE)
                callNumber = null;
            else if (number != null && number.length() > 0)
                callNumber = number;
            checkProfiles();
        }

        // the cells near (state 7) are judged again
        @Override
        public void onCellInfoChanged(List<CellInfo> cells)
        {
            checkProfiles();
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

    // an app came to the front (from the accessibility service): the one it replaced becomes the last app
    static synchronized void setForegroundApp(ComponentName app)
    {
        // app must not be null, since its package is read. A change within one package moves only
        // foregroundApp: going from A to another activity of A keeps lastApp, while going from A
        // to B makes A the last app.
        if (foregroundApp != null && !foregroundApp.getPackageName().equals(app.getPackageName()))
            lastApp = foregroundApp;
        foregroundApp = app;
        final MonitorService monitor = running;
        if (monitor != null)
            monitor.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    monitor.checkProfiles();
                }
            });
    }

    static boolean isStateEntered(int code)
    {
        synchronized (enteredStates)
        {
            // code is boxed to an Integer to match the stored codes.
            return enteredStates.contains(code);
        }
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

    static String getCallNumber()
    {
        return callNumber;
    }

    // the Bluetooth devices connected now, as their connections were heard (state 3)
    static Object[] getConnectedDevices()
    {
        final MonitorService monitor = running;
        // With no monitor running nothing has been heard, so the array is empty; otherwise it is a
        // copy taken under the set's lock.
        if (monitor == null)
            return new Object[0];
        synchronized (monitor.btDevices)
        {
            return monitor.btDevices.toArray();
        }
    }

    /**
     * Hands an intent (a device event, a variable change) to the running monitor, which judges
     * the profiles' contexts against it. code -1 matches by the intent's action. The monitor
     * judges on the main thread, so a caller that holds a lock (Variables) never waits for it.
     */
    static void dispatchIntent(Context context, final Intent intent, final int code)
    {
        final MonitorService monitor = running;
        // With no monitor running, the intent is dropped and not kept for later.
        if (monitor != null)
            monitor.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    monitor.handleIntent(intent, code);
                }
            });
    }

    private void handleIntent(Intent intent, int code)
    {
        // Broadcasts are ignored until onStartCommand has loaded data.
        if (data == null)
            return;
        final String action = intent.getAction();
        // The connected devices are brought up to date before anything is judged, so Bluetooth
        // states see the new set.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            synchronized (btDevices)
            {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
                    btDevices.add(device);
                else if (device != null)
                    btDevices.remove(device);
            }
        // The missed-call broadcast that hearCall may send comes back later as an intent of its
        // own.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action))
            hearCall(intent);
        for (Iterator it = data.getEnabledProfiles().iterator(); it.hasNext(); )
        {
            final Profile profile = (Profile) it.next();
            // Context types 4 to 6 hold states; for a state with its own enter and exit
            // broadcasts, the enter action marks it entered and the exit action unmarks it.
            for (int type = 4; type < 7; type++)
            {
                final StateInfo info = profile.hasContextType(type) ? StateRegistry.getStateInfo(((StateContext) profile.getContext(type)).getStateId()) : null;
                if (info != null && info.getEnterAction() != null && !info.getEnterAction().equals(info.getExitAction()))
                    synchronized (enteredStates)
                    {
                        if (info.getEnterAction().equals(action))
                            enteredStates.add(info.code);
                        else if (info.getExitAction().equals(action))
                            enteredStates.remove(info.code);
                    }
            }
        }
        // states first, so that an event profile's other contexts are up to date
        checkProfiles();
        for (Iterator it = data.getEnabledProfiles().iterator(); it.hasNext(); )
        {
            final Profile profile = (Profile) it.next();
            final TaskEvent event = (TaskEvent) profile.getContext(7);
            if (event == null || event.isInvalid())
                continue;
            final TaskEvent occurred = occurrence(event, intent, code);
            // occurrence gives null for any other event, so only the profile's own event is
            // compared with its arguments.
            if (occurred != null && event.matches(occurred, this, getContentResolver()))
            {
                // an event is an instant: the profile is active only while it starts its task
                if (profile.isActive())
                    runTask(profile, 0, event.getBundle(getResources()));
                // matched is reset after each occurrence, so the event counts only for this one
                // instant and no later check sees it.
                event.matched = false;
            }
        }
    }

    // A call that rang and went back to idle without going off-hook is missed: the app's own
    // broadcast gives event 2003 with its number.
    private void hearCall(Intent intent)
    {
        final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        final String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // A later ringing broadcast without a number keeps the earlier one, and a call that never
        // gave a number is kept as "". Off-hook clears it, so an answered call is never reported
        // as missed.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state))
            ringing = (number != null) ? number : (ringing != null) ? ringing : "";
        else
        {
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && ringing != null)
                sendBroadcast(new Intent(EventSpecs.getActionName(2003)).setPackage(getPackageName()).putExtra("number", ringing));
            ringing = null;
        }
    }

    // The event that the intent stands for, in the form of the profile's event e, with the
    // arguments that the intent gives; null when it stands for another event.
    private TaskEvent occurrence(TaskEvent e, Intent intent, int code)
    {
        final String action = intent.getAction();
        int occurred = code;
        // code -1 takes the event from the broadcast's action; any other code is used as given
        // (599 from the intent receivers).
        if (code == -1)
        {
            if (VAR_SET.equals(action))
                occurred = 3050;
            else if (VAR_CLEARED.equals(action))
                occurred = 3060;
            else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action))
            {
                final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Ringing gives 6, off-hook 2, and any other state (idle) 4.
                occurred = TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? 6 : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? 2 : 4;
            }
            else if (Intent.ACTION_PACKAGE_ADDED.equals(action))
                occurred = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) ? 453 : 450;
            else if (Arrays.asList(EventSpecs.getEventActions(e)).contains(action))
                occurred = e.getCode();
        }
        if (occurred != e.getCode())
            return null;
        final TaskEvent o = new TaskEvent(occurred);
        switch (occurred)
        {
        case 3050:
        case 3060:
            // For 3050 the value is read from Variables now, not taken from the broadcast.
            final String name = intent.getStringExtra("vname");
            o.setArgValue(0, name);
            if (occurred == 3050)
                o.setArgValue(1, Variables.getValueOrEmpty(this, name));
            break;
        case 6:
            // String.valueOf turns a missing extra into the text "null" instead of null.
            o.setArgValue(0, String.valueOf(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)));
            break;
        case 2003:
            o.setArgValue(0, String.valueOf(intent.getStringExtra("number")));
            break;
        case 7:
            // the kinds other than any (0) are hidden texts that no code reads, so the profile's
            // own narrows nothing (as in state 147)
            o.setIntArg(0, e.getIntArg(0).getValue());
            o.setArgValue(1, String.valueOf(intent.getStringExtra("number")));
            o.setArgValue(2, String.valueOf(intent.getStringExtra("text")));
            break;
        case 2005:
        case 2010:
            // The data's scheme-specific part is used, so "package:a.b" gives "a.b".
            o.setArgValue(0, intent.getData().getSchemeSpecificPart());
            break;
        case 450:
        case 451:
        case 453:
            if (intent.getData() != null)
                o.setArgValue(0, intent.getData().getSchemeSpecificPart());
            break;
        case 461:
        case 463:
        case 2000:
            // 463 takes the text as argument 0; 461 and 2000 take it as argument 1 and the package
            // as argument 0.
            o.setArgValue(occurred == 463 ? 0 : 1, String.valueOf(intent.getStringExtra("text")));
            if (occurred != 463)
                o.setPackageArg(0, String.valueOf(intent.getStringExtra("pkg")), "", "");
            break;
        case 462:
            // the view's text and the click type (1 a click, 2 a long one; see getAccessibilityEventTypes)
            o.setArgValue(0, String.valueOf(intent.getStringExtra("text")));
            // A missing click extra gives 0.
            o.setIntArg(2, intent.getIntExtra("click", 0));
            break;
        default:
            break;
        }
        return o;
    }

    // Judges every enabled profile's contexts against the device now; a profile that becomes
    // active runs its enter task, one that stops being active its exit task. A profile switched
    // off leaves the active ones without running either.
    void checkProfiles()
    {
        if (data == null)
            return;
        // The ids enabled now, so that active can drop profiles that are no longer enabled.
        final Set enabled = new HashSet(); // Integer
        final StringBuilder activeList = new StringBuilder();
        final StringBuilder enabledList = new StringBuilder();
        for (Iterator it = data.getEnabledProfiles().iterator(); it.hasNext(); )
        {
            final Profile profile = (Profile) it.next();
            enabled.add(profile.getId());
            // isActive is asked only after every context of the profile has its matched flag set
            // by judge.
            for (int type = 0; type < 7; type++)
                if (profile.hasContextType(type))
                    profile.getContext(type).matched = judge(profile.getContext(type));
            if (profile.hasName())
                enabledList.append(enabledList.length() == 0 ? "" : ",").append(profile.getName());
            // Event profiles are left to handleIntent and listenIntents; they are active only at
            // the instant of their event, so they never enter active or run an exit task here.
            if (profile.hasContextType(7))
                continue;
            final boolean now = profile.isActive();
            if (now && profile.hasName())
                activeList.append(activeList.length() == 0 ? "" : ",").append(profile.getName());
            // Only a change runs a task: becoming active runs slot 0 (enter) and ceasing to be
            // active runs slot 1 (exit), both without local variables.
            if (now != active.contains(profile.getId()))
            {
                if (now)
                    active.add(profile.getId());
                else
                    active.remove(profile.getId());
                runTask(profile, now ? 0 : 1, null);
            }
        }
        // Profiles that are no longer enabled leave active without running their exit tasks.
        active.retainAll(enabled);
        final String activeNow = activeList.toString();
        final String enabledNow = enabledList.toString();
        // Each variable is written only when its text has changed since the last write.
        if (!activeNow.equals(activeNames))
        {
            activeNames = activeNow;
            Variables.setVarByIndex(this, 63, activeNow);
        }
        if (!enabledNow.equals(enabledNames))
        {
            enabledNames = enabledNow;
            Variables.setVarByIndex(this, 64, enabledNow);
        }
    }

    private boolean judge(ProfileContext c)
    {
        switch (c.getType())
        {
        // Types 0 to 3 are app, time, day and place; every other type is a state that
        // StateContext.holds judges against this service.
        case 0: return ((AppContext) c).matches(foregroundApp);
        case 1: return ((TimeContext) c).contains(CalendarHelper.now());
        case 2: return ((DayContext) c).contains(CalendarHelper.now());
        case 3: return ((LocationContext) c).contains(fix);
        default: return ((StateContext) c).holds(this);
        }
    }

    // a copy of the slot's task runs, so the stored one stays ready for the next time
    private void runTask(Profile profile, int slot, Bundle localVars)
    {
        // A slot without a context, or a task id the data does not have, runs nothing.
        if (!profile.hasContext(slot) || !data.hasTask(profile.getTaskId(slot)))
            return;
        final ProfileTask task = data.getTaskById(profile.getTaskId(slot)).copy();
        ExecuteService.startTask(this, task, 0, profile.getId(), null, null, localVars);
    }

    // the names of the profiles that are active now; for the profile state (142)
    static boolean isProfileActive(String pattern)
    {
        final MonitorService monitor = running;
        // False when no monitor runs or no named profile is active; the names are those the last
        // checkProfiles wrote.
        if (monitor == null || monitor.activeNames == null || monitor.activeNames.length() == 0)
            return false;
        for (String name: monitor.activeNames.split(","))
            if (Wildcards.matches(pattern, name))
                return true;
        return false;
    }

    // the sensors that states 103, 104, 106 and 125 are judged by, and their last readings
    private static final int[] SENSOR_STATES = { 103, 104, 106, 125 };
    private static final int[] SENSOR_TYPES = { Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PROXIMITY };
    /**
     * Synchronized on itself; cleared when the sensors stop, so no old reading is judged later.
     */
    private static final Map readings = new HashMap(); // Integer state -> float[]

    private final SensorEventListener sensorListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            synchronized (readings)
            {
                // The values are cloned because the system may reuse a SensorEvent's array for
                // later events.
                for (int i = 0; i < SENSOR_TYPES.length; i++)
                    if (SENSOR_TYPES[i] == event.sensor.getType())
                        readings.put(SENSOR_STATES[i], event.values.clone());
            }
            checkProfiles();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    // the last reading of the sensor that a state is judged by; null while the monitor hears none
    static float[] getReading(int state)
    {
        synchronized (readings)
        {
            return (float[]) readings.get(state);
        }
    }

    private void stopSensors()
    {
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
        synchronized (readings)
        {
            readings.clear();
        }
    }

    // the sensors and the scans of nearby networks (170) that the enabled profiles' states need
    private void listenDevice(IntentFilter filter)
    {
        // Starting from no sensors means a state dropped from the profiles also stops its sensor,
        // and the same listener is never registered twice for one sensor.
        stopSensors();
        final SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        for (Iterator it = data.getEnabledProfiles().iterator(); it.hasNext(); )
        {
            final Profile profile = (Profile) it.next();
            for (int type = 4; type < 7; type++)
                if (profile.hasContextType(type))
                {
                    final int code = ((StateContext) profile.getContext(type)).getStateId();
                    // The nearby-networks state is judged again whenever a Wi-Fi scan finishes, so
                    // that broadcast joins the main filter.
                    if (code == 170)
                        addActions(filter, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    for (int i = 0; i < SENSOR_STATES.length; i++)
                        if (SENSOR_STATES[i] == code && sm.getDefaultSensor(SENSOR_TYPES[i]) != null)
                            sm.registerListener(sensorListener, sm.getDefaultSensor(SENSOR_TYPES[i]), SensorManager.SENSOR_DELAY_NORMAL);
                }
        }
    }

    // listens for the broadcasts of the enabled profiles' events and states, the clock for time
    // and day contexts, and the location for places
    private void listen()
    {
        // listen runs on every start, so the receiver is unregistered before it is registered
        // again with the new filters.
        if (listening)
            unregisterReceiver(contextReceiver);
        // The minute tick and the clock and zone changes make time and day contexts judged again;
        // the Bluetooth broadcasts keep btDevices current.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // broadcasts with data (packages, media) are heard by a filter of their scheme
        final Map schemes = new HashMap(); // scheme -> IntentFilter
        boolean places = false;
        for (Iterator it = data.getEnabledProfiles().iterator(); it.hasNext(); )
        {
            final Profile profile = (Profile) it.next();
            // Any place context turns the location updates on below.
            places |= profile.hasContextType(3);
            for (int type = 4; type < 7; type++)
                if (profile.hasContextType(type))
                {
                    final StateInfo info = StateRegistry.getStateInfo(((StateContext) profile.getContext(type)).getStateId());
                    if (info != null)
                        addActions(filter, info.getEnterAction(), info.getExitAction());
                }
            final TaskEvent event = (TaskEvent) profile.getContext(7);
            // the manifest's receivers hear the events that EventSpecs gives a receiver class
            if (event != null && !event.isInvalid() && EventSpecs.getReceiverClassName(event.getCode()) == null)
            {
                // A filter without data schemes does not match intents that carry data, so each
                // scheme gets one filter that gathers the actions of every event with that scheme.
                final String scheme = EventSpecs.getSpec(event.getCode()).getScheme();
                if (scheme != null && !schemes.containsKey(scheme))
                {
                    schemes.put(scheme, new IntentFilter());
                    ((IntentFilter) schemes.get(scheme)).addDataScheme(scheme);
                }
                addActions(scheme == null ? filter : (IntentFilter) schemes.get(scheme), EventSpecs.getEventActions(event));
            }
        }
        // Sensors and the scan action go into filter before it is registered; all filters share
        // contextReceiver, so one unregister removes them all.
        listenDevice(filter);
        listenIntents(true);
        register(filter);
        // A scheme filter is registered only if it ended up with at least one action.
        for (Object f: schemes.values())
            if (((IntentFilter) f).countActions() > 0)
                register((IntentFilter) f);
        listening = true;
        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try
        {
            // Old updates are removed before new ones are requested, so no listener is registered
            // twice.
            if (locating)
                lm.removeUpdates(fixListener);
            locating = places;
            if (places)
            {
                // The last known network fix is read first, so places can be judged before the
                // first update comes.
                fix = LocationHelper.getLastFix(this, LocationManager.NETWORK_PROVIDER);
                // Each provider the device has gives at most one update a minute (60000 ms), and
                // either one updates fix.
                for (String provider: new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER})
                    if (lm.getAllProviders().contains(provider))
                        lm.requestLocationUpdates(provider, 60000L, 0f, fixListener, Looper.getMainLooper());
            }
        }
        catch (SecurityException e)
        {
            // Without the location permission locating stays false, so onDestroy removes nothing.
            Log.warn("M", "no location updates: " + e);
            locating = false;
        }
    }

    // other apps' broadcasts (third-party events) must be let in from Android 13 on
    private void register(IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(contextReceiver, filter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(contextReceiver, filter);
    }

    private static void addActions(IntentFilter filter, String... actions)
    {
        // Null actions and actions the filter already has are skipped.
        for (String action: actions)
            // the screen receiver hands on the screen's broadcasts already
            if (action != null && !filter.hasAction(action) && !Intent.ACTION_SCREEN_ON.equals(action) && !Intent.ACTION_SCREEN_OFF.equals(action))
                filter.addAction(action);
    }

    // Each intent-received profile (599) hears the filter made of its own arguments, and its event
    // alone occurs there: such an occurrence matches whatever the profile's arguments are.
    private void listenIntents(boolean on)
    {
        // Old receivers are always removed first, so each call rebuilds them from the current
        // profiles; off only removes them.
        for (Object r: intentReceivers)
            unregisterReceiver((BroadcastReceiver) r);
        intentReceivers.clear();
        if (!on)
            return;
        for (Iterator it = data.getEnabledProfiles().iterator(); it.hasNext(); )
        {
            final Profile profile = (Profile) it.next();
            final TaskEvent event = (TaskEvent) profile.getContext(7);
            final IntentFilter filter = (event == null || event.isInvalid() || event.getCode() != 599) ? null : intentFilter(event);
            if (filter == null)
                continue;
            final BroadcastReceiver receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Profiles are judged first, so the other contexts are current when isActive
                    // decides.
                    checkProfiles();
                    if (event.matches(occurrence(event, intent, 599), MonitorService.this, getContentResolver()) && profile.isActive())
                        runTask(profile, 0, event.getBundle(getResources()));
                    event.matched = false;
                }
            };
            intentReceivers.add(receiver);
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(receiver, filter);
        }
    }

    // action 0, categories 1 and 2 (as Send Intent's, 877), scheme 3 and MIME type 4; null without an action
    private static IntentFilter intentFilter(TaskEvent e)
    {
        if (TextUtils.isEmpty(e.getStringArg(0).getValue()))
            return null;
        final IntentFilter filter = new IntentFilter(e.getStringArg(0).getValue());
        // Arguments 1 and 2 are category indexes that ActionSpecs translates; an index without a
        // category adds none.
        for (int i = 1; i < 3; i++)
            if (ActionSpecs.getIntentCategory(e.getIntArg(i).getValue()) != null)
                filter.addCategory(ActionSpecs.getIntentCategory(e.getIntArg(i).getValue()));
        // With a scheme set, the filter matches only intents whose data has that scheme.
        if (!TextUtils.isEmpty(e.getStringArg(3).getValue()))
            filter.addDataScheme(e.getStringArg(3).getValue());
        try
        {
            if (!TextUtils.isEmpty(e.getStringArg(4).getValue()))
                filter.addDataType(e.getStringArg(4).getValue());
        }
        catch (IntentFilter.MalformedMimeTypeException x)
        {
            Log.warn("M", "intent event: " + x);
            return null;
        }
        return filter;
    }

    // Started by Main once the data is saved, and by the boot: it takes the saved (active) data
    // and judges it at once.
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        // data is null when nothing is saved; then nothing listens and no profile is judged until
        // a later start.
        data = SceneManager.getActiveInstance(this);
        if (data != null)
        {
            listen();
            checkProfiles();
            // the boot that started it is an event too
            if (intent != null && intent.getAction() != null)
                handleIntent(intent, -1);
        }
        // START_STICKY has the system restart the service after it is killed, then with a null
        // intent, which the test above allows for.
        return START_STICKY;
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();
        // Gives the screen's state at start, before any screen broadcast has arrived.
        screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off are delivered only to receivers registered at run time, so this
        // receiver lives for the whole service, apart from the context filters.
        registerReceiver(screenReceiver, filter);
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try
        {
            if (tm != null)
                tm.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_CALL_STATE);
        }
        catch (SecurityException e)
        {
            // without the phone or location permission the cell variables stay unknown
            Log.warn("M", "no cell updates: " + e);
        }
        // Set last, so static callers reach the instance only once its listeners exist.
        running = this;
    }

    @Override
    public final void onDestroy()
    {
        // Cleared first, so no new work is posted to this instance while it is taken down.
        running = null;
        unregisterReceiver(screenReceiver);
        if (listening)
            unregisterReceiver(contextReceiver);
        listenIntents(false);
        stopSensors();
        if (locating)
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(fixListener);
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent)
    {
        // No binding: the service is only ever started.
        return null;
    }
}
