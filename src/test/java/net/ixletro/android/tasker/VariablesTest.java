/*
 * Robolectric tests that drive the Variables store and expander end to end. Globals are checked in
 * the variables shared-preferences file and in Main's list, locals in a task's Bundle, and arrays
 * through push, index specifiers and pop. Built-ins are read from shadowed system services, the
 * monitor service and the accessibility service. The tests also check the change broadcasts sent
 * inside the package. Every call goes through static Variables methods with the application
 * context, and expand wraps the most common form of the expander.
 */
package net.ixletro.android.tasker;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.CalendarContract;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VariablesTest {

    /**
     * Robolectric's application, fetched again before each test; every Variables call takes it as
     * its context.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private String expand(String text, Bundle locals) {
        return Variables.expandVariables(app, text, false, false, locals);
    }

    // job 1 and 6: a global set as an action sets it is kept on disk, listed in Main's Variables tab
    // after a new start, and cleared by the tab's Clear All
    @Test
    public void globalIsKeptListedAndClearedFromTheTab() throws Exception {
        Variables.storeVar(app, "%Greeting", "hello");
        assertEquals("say hello", expand("say %Greeting", null));

        // The path matches where Android's SharedPreferences writes its XML, so the check reads
        // the real saved entry, keyed by the name with its percent sign.
        File file = new File(app.getDataDir(), "shared_prefs/" + PrefsConstants.VARIABLES_PREFS_NAME + ".xml");
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Passing the file text as the message shows the whole file when the check fails.
        assertTrue(saved, saved.contains("name=\"%Greeting\">hello<"));

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ActionBar bar = main.getActionBar();
        // Selecting tab 3 fills variableAdapter. A count of 1 means the stored global is the only
        // row listed.
        bar.selectTab(bar.getTabAt(3));
        assertEquals(1, main.variableAdapter.getCount());
        VariableItem row = (VariableItem)main.variableAdapter.getItem(0);
        assertEquals("%Greeting", row.name);
        assertEquals("hello", row.value);

        main.openMenu();
        // openMenu shows its choices as an AlertDialog, which the shadow returns as the latest
        // dialog.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // the Variables tab offers no Sort: Clear all comes first
        shadowOf(menu).clickOnItem(0);
        assertEquals(0, main.variableAdapter.getCount());
        assertFalse(Variables.hasPref(app, "%Greeting"));
        // Once cleared, the reference has nothing to expand to and comes back unchanged.
        assertEquals("%Greeting", expand("%Greeting", null));
    }

    // job 2: a local lives in the task's own variables and nowhere else
    @Test
    public void localLivesInTheTaskOnly() {
        ProfileTask task = new ProfileTask(1);
        Variables.storeVarIn(app, "%mine", "x1", true, task.getLocalVars());

        assertEquals("x1", task.getLocalVars().getString("%mine"));
        // Worked case: in the task's own Bundle "%mine-" becomes "x1-", and in task 2's separate
        // Bundle "%mine" stays as written. Together they give "x1-%mine".
        assertEquals("x1-%mine", expand("%mine-", task.getLocalVars()) + expand("%mine", new ProfileTask(2).getLocalVars()));
        assertFalse(Variables.hasPref(app, "%mine"));
        // No stored keys at all, so writing the local never touched the global store.
        assertTrue(Variables.getVarKeys(app, true, true).isEmpty());

        // a local with no task to hold it is dropped
        Variables.storeVarIn(app, "%other", "y", true, null);
        assertFalse(Variables.hasPref(app, "%other"));

        // Given the task's Bundle, the clear removes the name from that Bundle only.
        Variables.clearVars(app, "%mine", false, false, true, task.getLocalVars());
        assertFalse(task.getLocalVars().containsKey("%mine"));
    }

    /**
     * Shared body for both kinds of array: a null Bundle works on the global store, and a Bundle
     * works on locals.
     */
    private void checkArray(String arr, Bundle locals) {
        // Inserting at position 1 each time pushes to the front. c, then b before it, then a,
        // leaves a,b,c.
        for (String item : new String[] { "c", "b", "a" })
            Variables.insertListItem(app, arr, 1, item, true, locals);
        // Position 9 is past the end, so "d" is appended, giving four items.
        Variables.insertListItem(app, arr, 9, "d", true, locals);
        assertEquals("a,b,c,d", expand(arr + "()", locals));
        assertEquals("b", expand(arr + "(2)", locals));
        assertEquals("b,c", expand(arr + "(2:3)", locals));
        // A range whose first index is the larger one reads backwards: 4:2 gives d,c,b.
        assertEquals("d,c,b", expand(arr + "(4:2)", locals));
        // Either side of the colon may be left empty, running to the end or from the start.
        assertEquals("c,d", expand(arr + "(3:)", locals));
        assertEquals("a,b", expand(arr + "(:2)", locals));
        // "#" and "#<" both give 4, the count and the index of the last item. "#>" gives 1, the
        // index of the first item.
        assertEquals("4", expand(arr + "(#)", locals));
        assertEquals("4", expand(arr + "(#<)", locals));
        assertEquals("1", expand(arr + "(#>)", locals));
        // "<" reads the last item and ">" reads the first.
        assertEquals("d", expand(arr + "(<)", locals));
        assertEquals("a", expand(arr + "(>)", locals));

        // pop the second item into %got: the later items move down
        Bundle sink = locals == null ? new Bundle() : locals;
        Variables.deleteListItem(app, arr, 2, "%got", sink);
        assertEquals("b", sink.getString("%got"));
        assertEquals("a,c,d", expand(arr + "()", locals));
        assertEquals("3", expand(arr + "(#)", locals));

        // The return value counts the items removed: the three left after the pop, a, c and d.
        assertEquals(3, Variables.removeMatchingVars(app, arr, locals));
        assertEquals("0", expand(arr + "(#)", locals));
    }

    // job 3: push, ranges and specifiers, pop and clear, on a global and on a local array
    @Test
    public void arraysPushReadPopAndClear() {
        checkArray("%Arr", null);
        checkArray("%arr", new Bundle());
    }

    // job 3: the pattern specifier gives the matching indices, "0" for none and nothing when empty;
    // an index may itself be a variable
    @Test
    public void arrayPatternsAndVariableIndex() {
        Bundle locals = new Bundle();
        for (String item : new String[] { "dog", "cat", "doe" })
            Variables.insertListItem(app, "%pets", 9, item, true, locals);
        Variables.storeVarIn(app, "%which", "3", true, locals);

        // The wildcard do* matches dog and doe at indices 1 and 3.
        assertEquals("1,3", expand("%pets(#?do*)", locals));
        // Matching ignores case, so CAT finds cat at index 2.
        assertEquals("2", expand("%pets(#?CAT)", locals));
        assertEquals("0", expand("%pets(#?cow)", locals));
        // The brackets show that an empty pattern expands to nothing at all, not to "0".
        assertEquals("[]", expand("[%pets(#?)]", locals));
        // %which holds "3", so it resolves to the third item before the lookup.
        assertEquals("doe", expand("%pets(%which)", locals));
        assertEquals("cat,dog", expand("%pets(2:1)", locals));
        // an item that is unset reads as its own name
        assertEquals("%pets5", expand("%pets(5)", locals));
    }

    // job 4: escapes, unset references and the zero form
    @Test
    public void expansionEscapesAndUnset() {
        Variables.storeVar(app, "%Name", "Ann");
        // Worked case: "\%Name" keeps the literal "%Name". "\\%Name" gives one backslash followed
        // by the value. "%Unset" stays as written.
        assertEquals("hi Ann, %Name, \\Ann, %Unset", expand("hi %Name, \\%Name, \\\\%Name, %Unset", null));
        // With the first flag set, an unset reference reads "0" instead of its name.
        assertEquals("0 Ann", Variables.expandVariables(app, "%Unset %Name", true, false, null));
        // with localsOnly a global waits for a later pass
        assertEquals("%Name", Variables.expandVariables(app, "%Name", false, true, new Bundle()));
        // "%ab" is too short to be a variable
        assertEquals("%ab", expand("%ab", null));
    }

    // job 5: built-ins read what the device reports now
    @Test
    public void builtInsReadTheDevice() {
        // Granted before any read so the permission checks for location, Bluetooth and calendar
        // pass under the shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_CALENDAR);

        // The battery level is a percentage of scale: 21 of 50 gives 21 × 100 / 50 = 42.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals("42", expand("%BATT", null));

        ((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertEquals("7", expand("%VOLM", null));

        WifiManager wm = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(false);
        assertEquals("off", expand("%WIFI", null));
        wm.setWifiEnabled(true);
        assertEquals("on", expand("%WIFI", null));

        BluetoothAdapter bta = ((BluetoothManager)app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bta).setEnabled(true);
        assertEquals("on", expand("%BLUE", null));
        shadowOf(bta).setEnabled(false);
        assertEquals("off", expand("%BLUE", null));

        LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
        // Before any fix arrives %LOC has no value and stays as written.
        assertEquals("%LOC", expand("%LOC", null));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.25);
        fix.setAccuracy(12);
        shadowOf(lm).simulateLocation(fix);
        // Worked case: latitude and longitude joined by a comma give "51.5,-0.25", accuracy 12
        // reads "12", and the enabled GPS provider reads "on".
        assertEquals("51.5,-0.25 12 on", expand("%LOC %LOCACC %GPS", null));

        ((ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("l", "copied"));
        assertEquals("copied", expand("%CLIP", null));

        Calendar now = Calendar.getInstance();
        assertEquals(String.valueOf(now.get(Calendar.DATE)), expand("%DAYM", null));
        long times = Long.parseLong(expand("%TIMES", null));
        // %TIMES is in seconds since the epoch, and two seconds of slack covers the time between
        // the read and this check.
        assertTrue(Math.abs(times - System.currentTimeMillis() / 1000) <= 2);

        // Registering under the calendar authority routes the calendar queries to FakeCalendar.
        Robolectric.setupContentProvider(FakeCalendar.class, CalendarContract.AUTHORITY);
        assertEquals("Work", expand("%CALS", null));
        assertEquals("Dentist at Town", expand("%CALTITLE at %CALLOC", null));
    }

    // the device's calendar: one calendar, and one event in progress
    public static class FakeCalendar extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            // Paths under /instances get the event in progress, and all others get the single
            // calendar row with its id and name.
            c.addRow(uri.getPath().startsWith("/instances") ? new Object[] { "Dentist", "checkup", "Town", "Work" } : new Object[] { 1L, "Work" });
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // job 5: the screen and the cell come from the running monitor
    @Test
    public void screenAndCellComeFromTheMonitor() {
        // The interactive state is set before the monitor is created. Later the monitor is built
        // again so it reads the changed state.
        shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class).create();
        try {
            assertEquals("on", expand("%SCREEN", null));
            TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
            ServiceState state = new ServiceState();
            state.setState(ServiceState.STATE_IN_SERVICE);
            shadowOf(tm).setServiceState(state);
            // The expected text comes from the app's own string array at the service state plus
            // one, so the test follows the same table the expander uses.
            assertEquals(Strings.getStringArray(app, 54)[ServiceState.STATE_IN_SERVICE + 1], expand("%CELLSRV", null));
            GsmCellLocation cell = new GsmCellLocation();
            cell.setLacAndCid(12, 345);
            shadowOf(tm).setCellLocation(cell);
            // Only the cell id 345 is required to appear, which leaves the rest of the %CELLID
            // format open.
            assertTrue(expand("%CELLID", null), expand("%CELLID", null).contains("345"));
        } finally {
            // Destroying in finally tears the service down even when an assertion fails.
            monitor.destroy();
        }
        shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        monitor = Robolectric.buildService(MonitorService.class).create();
        try {
            assertEquals("off", expand("%SCREEN", null));
        } finally {
            monitor.destroy();
        }
    }

    /**
     * Builds a window-state event with package, class and title text. The title is what %WIN
     * reads.
     */
    private static AccessibilityEvent window(String pkg, String cls, String title) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(cls);
        e.getText().add(title);
        return e;
    }

    // job 5: the accessibility service reports the window, the notification and the app before the
    // current one
    @Test
    public void windowNotificationAndLastAppFromAccessibility() throws Exception {
        MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        ComponentName ours = new ComponentName(app, Main.class);
        service.onAccessibilityEvent(window(ours.getPackageName(), ours.getClassName(), "Tasks"));
        // After our activity and then the launcher, %WIN is the launcher's title and %LAPP is the
        // label of our Main activity.
        service.onAccessibilityEvent(window("com.android.launcher3", "com.android.launcher3.Launcher", "Home"));
        assertEquals("Home", expand("%WIN", null));
        String label = app.getPackageManager().getActivityInfo(ours, 0).loadLabel(app.getPackageManager()).toString();
        assertEquals(label, expand("%LAPP", null));

        // Another window from the same launcher package leaves %LAPP alone, so only a change of
        // app moves it.
        service.onAccessibilityEvent(window("com.android.launcher3", "com.android.launcher3.Other", "Home 2"));
        assertEquals(label, expand("%LAPP", null));
        // Returning to our activity makes the launcher the app before the current one.
        service.onAccessibilityEvent(window(ours.getPackageName(), ours.getClassName(), "Tasks"));
        assertEquals("Launcher", expand("%LAPP", null));

        // The text of a notification event feeds %NTITLE.
        AccessibilityEvent note = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        note.getText().add("New mail");
        service.onAccessibilityEvent(note);
        assertEquals("New mail", expand("%NTITLE", null));
    }

    // job 6: the pickers list user names sorted, without built-ins or array items; a wildcard clears
    // only what matches and leaves the built-ins
    @Test
    public void pickersListAndWildcardClears() {
        for (String name : new String[] { "%TmpB", "%Keep", "%tmpC", "%TmpA", "%List1" })
            Variables.storeVar(app, name, "v");
        // A built-in set by index, used to show that built-ins stay out of the picker list and
        // survive a wildcard clear.
        Variables.setVarByIndex(app, 57, "song");

        List names = Variables.getVarNames(app, null);
        java.util.Collections.sort(names, new VarNameComparator());
        // %List1 is missing from the names list because it is treated as an array item.
        assertEquals(Arrays.asList("%Keep", "%TmpA", "%TmpB", "%tmpC"), names);

        Intent pick = new Intent();
        // Only the names passed in are put under "dvn", and they come back sorted.
        Variables.putVarListExtra(app, SceneManager.getPassiveInstance(app), null, pick, Arrays.asList("%zed", "%TmpB"));
        assertEquals(Arrays.asList("%TmpB", "%zed"), pick.getStringArrayListExtra("dvn"));

        // %tmpC is cleared along with the others, so the wildcard match ignores case.
        Variables.clearVars(app, "%Tmp*", true, false, true, null);
        assertEquals(Arrays.asList("%Keep", "%List1", "%MTRACK"), new ArrayList(new java.util.TreeSet(Variables.getVarKeys(app, true, true))));
        // "*" removes every user name, but the built-in keeps its value.
        Variables.clearVars(app, "*", true, false, true, null);
        assertEquals("song", expand("%MTRACK", null));
        // a built-in is cleared only when asked for
        Variables.clearVar(app, "%MTRACK");
        assertFalse(Variables.hasPref(app, "%MTRACK"));
    }

    // job 7: changes are announced in the package; built-ins only to the monitor, %QTIME never
    @Test
    public void changesAreAnnounced() {
        final List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is recorded as the last segment of its action plus its vname
                // extra.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra("vname"));
            }
        };
        IntentFilter filter = new IntentFilter("net.ixletro.android.tasker.VSETUM");
        filter.addAction("net.ixletro.android.tasker.VCLEARUM");
        // Not exported, so only broadcasts sent within the package are heard.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        Variables.storeVar(app, "%Watched", "1");
        // With the flag false the store sends no broadcast.
        Variables.storeVarIn(app, "%Quiet", "1", false, null);
        Variables.setVarByIndex(app, 57, "song");
        Variables.setVarByIndex(app, 74, "5");
        Variables.clearVar(app, "%Watched");
        Variables.clearVar(app, "%Never");
        // Idling the main looper delivers the queued broadcasts before the check.
        shadowOf(app.getMainLooper()).idle();

        // Only %Watched is heard. The built-ins are not, and clearing %Never, which was never set,
        // sends nothing.
        assertEquals(Arrays.asList("VSETUM %Watched", "VCLEARUM %Watched"), heard);
        // The value is stored even though no broadcast announced it.
        assertEquals("5", expand("%QTIME", null));
    }

    // slips of the store: bad names and null values are ignored, never stored
    @Test
    public void badStoresAreIgnored() {
        Variables.storeVar(app, "NoPercent", "x");
        Variables.storeVar(app, "%Null", null);
        Variables.storeVar(app, "", "x");
        // None of the three calls stored a key: the name without a percent sign, the null value
        // and the empty name.
        assertTrue(Variables.getVarKeys(app, true, true).isEmpty());
        // With nothing stored the default, here null, is returned.
        assertNull(Variables.getVarValueOr(app, "%Null", null, null));
    }
}
