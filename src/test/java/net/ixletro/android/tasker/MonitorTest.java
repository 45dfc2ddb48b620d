/*
 * Drives the app end to end under Robolectric. Profiles are built through Main's dialogs and the
 * context editor, and Main's pause saves them and asks for a monitor start, which the tests host
 * by hand. The tests then feed the monitor broadcasts, sensor readings, accessibility events and
 * provider rows. Every enter or exit task sets a variable to "yes", so a test counts the executor
 * starts with runStarted and then waits for that variable with await. Some tests call the
 * contexts' own checks directly, with no service running.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.Telephony;
import android.text.TextUtils;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// Profiles are made in Main; saving them (Main pauses) starts the monitor, which the host builds
// from its intent; then the device changes and the monitor starts enter and exit tasks.
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    /**
     * The one application context shared by the monitor, the executor, the variables and the
     * shadowed system services; started-service intents queue on it until a helper drains them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Main> controller;
    private Main main;
    /**
     * Set by save or by the boot test and destroyed in stopServices; a test that destroys it
     * itself sets it to null so teardown does not destroy it twice.
     */
    private ServiceController<MonitorService> monitor;
    private ServiceController<ExecuteService> executor;
    /**
     * Grows with every executor hosted, so each start command within a test gets a new id.
     */
    private int startId;

    @Before
    public void openMain() {
        // Statics outlive a test, so the shared instances of every InstanceType are cleared;
        // otherwise one test's profiles and tasks would carry into the next.
        for (InstanceType type : InstanceType.values())
            SceneManager.removeStatic(type, true);
        // Storage is marked mounted and the storage directory made before Main is set up, so
        // Main's setup and its save on pause find somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UiHelper.getStorageDir().mkdirs();
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    @After
    public void stopServices() {
        // The executor goes first, then the monitor; either may be null when a test never started
        // it.
        if (executor != null)
            executor.destroy();
        if (monitor != null)
            monitor.destroy();
        // The shadow's signal level is static, so the lowered value from the scan test is put back
        // to full for later tests.
        ShadowWifiManager.setSignalLevelInPercent(1f);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted broadcasts, dialogs and monitor
        // callbacks take effect before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        idle();
        // Idles first because dialogs are shown from posted work; the latest dialog is the one the
        // last click opened.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    // a profile from Main's add path with a new enter task that sets var to "yes"
    private Profile profile(String name, ProfileContext context, String var) {
        // A null first argument with a ready context takes Main's add path without the editor;
        // named then answers the task picker that follows.
        main.addContext(null, context);
        return named(name, var);
    }

    // the same with the context that the user sets in the editor
    private Profile profile(String name, ContextEdit edit, String var) {
        // Closing the editor saves the context the user typed, which adds the profile and opens
        // the task picker.
        MainTest.close(main, edit);
        return named(name, var);
    }

    // Main's + with that entry of the context types (then the state or event of that code, or -1):
    // the editor that opens
    private ContextEdit add(int entry, int code) {
        main.addButton.performClick();
        shadowOf(dialog()).clickOnItem(entry);
        // With code -1 the editor opens straight from the type dialog. Otherwise entry 5 lists
        // events and any other entry lists states, so the second click finds the code's label at
        // its index in that sorted list.
        if (code != -1) {
            List names = entry == 5 ? EventSpecs.getEventNames() : StateRegistry.getSortedNames();
            shadowOf(dialog()).clickOnItem(names.indexOf(entry == 5 ? EventSpecs.getEventLabel(code) : StateRegistry.getStateName(code)));
        }
        return MainTest.editor(main);
    }

    // the new profile's enter task, asked for once the profile shows
    private Profile named(String name, String var) {
        AlertDialog tasks = dialog();
        // The last entry of the task list is the new-task one; it asks for a name, here the
        // profile's name plus " in".
        shadowOf(tasks).clickOnItem(tasks.getListView().getCount() - 1);
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText(name + " in");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismisses the dialog left open after the name is accepted, so later dialog() calls see
        // only newer dialogs.
        dialog().dismiss();
        Profile p = main.selectedProfile;
        // The profile is named only after its task is made, so the task and the profile have
        // different names.
        p.setName(name);
        // Slot 0 is the enter task; the set action goes after whatever the new task already holds.
        main.data.getTaskById(p.getTaskId(0)).getParams().add(set(var));
        return p;
    }

    private void exitTask(Profile p, String var) {
        // Slot 1 is the exit task, made here without the picker and named with " out".
        ProfileTask exit = main.newTask(p.getName() + " out");
        exit.getParams().add(set(var));
        main.setTask(p, 1, exit);
    }

    private static Param set(String var) {
        // Action 547 takes the variable as argument 0 and "yes" as argument 1; await waits for
        // exactly this value.
        Param p = new Param(547);
        p.setArg(0, var);
        p.setArg(1, "yes");
        return p;
    }

    private static StateContext state(int code, Object... args) {
        AttributeBundle b = new AttributeBundle("State", 1);
        b.putInt("code", code);
        // Arguments follow the order of args: a String is set as text and an Integer as the
        // argument's number, while any other type fails the cast. For example, state(165, "%Mode",
        // 0, "w*") sets argument 0 to "%Mode", argument 1 to 0 and argument 2 to "w*".
        StateContext s = new StateContext(4, b);
        for (int i = 0; i < args.length; i++)
            if (args[i] instanceof String)
                s.setArgValue(i, (String) args[i]);
            else
                s.getArgument(i).setValue((Integer) args[i]);
        return s;
    }

    // Main saves on pause and starts the monitor
    private void save() {
        // Pausing makes Main save, and the save queues a monitor start among other service starts.
        controller.pause();
        // Starts queued ahead of the monitor's are read and dropped; the assertion fails if no
        // monitor start was ever queued.
        Intent intent;
        do
            intent = shadowOf(app).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(MonitorService.class.getName()));
        assertNotNull(intent);
        // The service is built from the very intent Main sent, so whatever that intent carries
        // reaches onStartCommand.
        monitor = Robolectric.buildService(MonitorService.class, intent).create().startCommand(0, 1);
        // Idling lets the monitor's first pass run, so the starts it asks for at save are already
        // queued for the next runStarted.
        idle();
    }

    // hosts the execute service for the starts asked for, and counts them
    private int runStarted() {
        // Idles first so the broadcasts and callbacks the test just sent have queued their starts.
        idle();
        int n = 0;
        Intent intent, last = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every queued start must be for the executor; a monitor restart here fails the test.
            assertEquals(ExecuteService.class.getName(), intent.getComponent().getClassName());
            last = intent;
            n++;
        }
        // Only the last intent is hosted, on a fresh executor that replaces the previous one. The
        // returned count is what the assertions check, for example 2 when two profiles become
        // active on one change.
        if (last != null) {
            if (executor != null)
                executor.destroy();
            executor = Robolectric.buildService(ExecuteService.class, last).create().startCommand(0, ++startId);
        }
        return n;
    }

    private void await(String var) throws InterruptedException {
        // Polls for up to five seconds instead of asserting at once, so a task that finishes after
        // runStarted returns is still seen.
        long end = System.currentTimeMillis() + 5000;
        while (!"yes".equals(Variables.getValueOrEmpty(app, var)) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(var, "yes", Variables.getValueOrEmpty(app, var));
        // Clearing the variable means a later await on the same name needs a new run.
        Variables.clearVar(app, var);
        // The clear is itself a variable change, and idling lets the monitor handle it before the
        // test goes on.
        idle();
    }

    private static String var(String name) {
        // Reads as empty when the variable is unset, which the assertions on variables that must
        // stay untouched rely on.
        return Variables.getValueOrEmpty(RuntimeEnvironment.getApplication(), name);
    }

    // job 2, intent received (599): each profile hears the filter of its own arguments, and only it runs
    @Test
    public void anIntentReceivedEventHearsItsProfilesOwnFilter() throws Exception {
        // Argument 0 is the action and argument 4 the MIME type pattern, so only a PING whose type
        // starts with "text/" matches.
        TaskEvent ping = new TaskEvent(599);
        ping.setArgValue(0, "com.example.PING");
        ping.setArgValue(4, "text/*");
        profile("Ping", ping, "%Ping");
        TaskEvent open = new TaskEvent(599);
        open.setArgValue(0, "com.example.OPEN");
        // Send Intent's category 3, browsable
        open.setIntArg(1, 3);
        // Argument 3 is the scheme, so an OPEN with an ftp URI fails even with the right action
        // and category.
        open.setArgValue(3, "https");
        profile("Open", open, "%Open");
        save();
        app.sendBroadcast(new Intent("com.example.OPEN", Uri.parse("ftp://example.com")).addCategory(Intent.CATEGORY_BROWSABLE));
        app.sendBroadcast(new Intent("com.example.PING"));
        // Neither broadcast matches: the OPEN has the wrong scheme and the PING has no type.
        assertEquals(0, runStarted());
        app.sendBroadcast(new Intent("com.example.OPEN", Uri.parse("https://example.com")).addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(1, runStarted());
        await("%Open");
        app.sendBroadcast(new Intent("com.example.PING").setType("text/plain"));
        assertEquals(1, runStarted());
        await("%Ping");
    }

    private static AccessibilityEvent click(int type, String text) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName("com.example.mail");
        e.setClassName("android.widget.Button");
        e.getText().add(text);
        return e;
    }

    // job 2, button or view clicked (462): the accessibility service reports the view's text and click type
    @Test
    public void aLongClickOnAViewRunsTheViewClickedEvent() throws Exception {
        TaskEvent send = new TaskEvent(462);
        // The text pattern and click type 2 must both hold.
        send.setArgValue(0, "Send*");
        // click type 2, a long click
        send.setIntArg(2, 2);
        profile("Send", send, "%Sent");
        save();
        MyAccessibilityService access = Robolectric.buildService(MyAccessibilityService.class).create().get();
        access.onAccessibilityEvent(click(AccessibilityEvent.TYPE_VIEW_CLICKED, "Send now"));
        access.onAccessibilityEvent(click(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, "Cancel"));
        // A short click on "Send now" has the wrong type and a long click on "Cancel" has the
        // wrong text, so both are ignored.
        assertEquals(0, runStarted());
        access.onAccessibilityEvent(click(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, "Send now"));
        assertEquals(1, runStarted());
        await("%Sent");
    }

    // job 2, notification clicked (2000): a click on this app's notification, by app and title
    @Test
    public void clickingTheAppsNotificationRunsTheNotificationClickedEvent() throws Exception {
        Profile paper = profile("Wallpaper", new TaskEvent(460), "%Paper");
        // Put at index 0 so the action with title "Backup done" runs before the set; the wallpaper
        // broadcast then both posts the notification and sets %Paper.
        main.data.getTaskById(paper.getTaskId(0)).getParams().add(0, Actions.act(523, "Backup done", "Body"));
        TaskEvent done = new TaskEvent(2000);
        // Sets the package argument to this app's package and the title pattern to "Backup*".
        done.setPackageArg(0, app.getPackageName(), "", "");
        done.setArgValue(1, "Backup*");
        profile("Clicked", done, "%Clicked");
        TaskEvent update = new TaskEvent(2000);
        update.setArgValue(1, "Update*");
        profile("Update", update, "%Update");
        save();
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        assertEquals(1, runStarted());
        await("%Paper");
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notification is looked up by the hash of its title, and sending its content
        // intent stands in for the user's click.
        shadowOf(nm).getNotification(null, "Backup done".hashCode()).contentIntent.send();
        assertEquals(1, runStarted());
        await("%Clicked");
        // The click matches only Clicked's title pattern, so Update never runs.
        assertEquals("", var("%Update"));
    }

    // jobs 1, 3 and 5: a variable's value (state 165) makes the profile active and then not; the
    // switched-off twin runs nothing; %PACTIVE and %PENABLED follow
    @Test
    public void aStateRunsTheEnterTaskThenTheExitTaskAndADisabledProfileNeither() throws Exception {
        // operator 0: matches; the editor wants a variable's name
        ContextEdit edit = add(4, 165);
        // "Mode" without a leading % is refused, and the editor stays open as the assertion shows;
        // "%Mode" is then accepted.
        edit.editTexts[0].setText("Mode");
        edit.editTexts[2].setText("work");
        MainTest.close(main, edit);
        assertFalse(edit.isFinishing());
        edit.editTexts[0].setText("%Mode");
        Profile work = profile("Work", edit, "%Enter");
        // the row names the operator as the editor offers it
        assertEquals(StateRegistry.getStateName(165) + " %Mode, " + StateRegistry.getOptionNames(app.getResources(), 165, 1)[0] + ", work",
            work.getContext(4).getDescription(app.getResources()));
        exitTask(work, "%Leave");
        // Off matches values starting with "w", so "work" would make it active if it were enabled.
        Profile off = profile("Off", state(165, "%Mode", 0, "w*"), "%OffEnter");
        exitTask(off, "%OffLeave");
        // The list action on Off's row switches it off, so Work is the only enabled profile, as
        // %PENABLED shows after the save.
        main.onListItemAction(main.list, 0, main.profileAdapter.findPositionById(off.getId()));
        save();
        // %Mode is still unset at save, so no profile is active and nothing runs.
        assertEquals(0, runStarted());
        assertEquals("", var("%PACTIVE"));
        assertEquals("Work", var("%PENABLED"));

        // Setting %Mode to "work" makes only Work active, since Off is switched off.
        Variables.storeVar(app, "%Mode", "work");
        assertEquals(1, runStarted());
        await("%Enter");
        assertEquals("Work", var("%PACTIVE"));
        // a change that keeps the state runs nothing
        Variables.storeVar(app, "%Other", "1");
        assertEquals(0, runStarted());

        // "home" no longer matches, so Work's exit task runs and %PACTIVE empties.
        Variables.storeVar(app, "%Mode", "home");
        assertEquals(1, runStarted());
        await("%Leave");
        assertEquals("", var("%PACTIVE"));
        assertEquals("", var("%OffEnter"));
        assertEquals("", var("%OffLeave"));
    }

    // job 2: an event runs its task once per matching occurrence, with the other contexts holding
    @Test
    public void eventsRunTheirTaskOncePerMatchingOccurrence() throws Exception {
        // Event 3050's editor takes the variable name as argument 0 and the value pattern "on*" as
        // argument 1; event 3060 below watches the same variable.
        ContextEdit set = add(5, 3050);
        set.editTexts[0].setText("%Alarm");
        set.editTexts[1].setText("on*");
        profile("Alarm", set, "%Set");
        TaskEvent cleared = new TaskEvent(3060);
        cleared.setArgValue(0, "%Alarm");
        profile("Cleared", cleared, "%Gone");
        profile("Wallpaper", new TaskEvent(460), "%Paper");
        save();
        assertEquals(0, runStarted());

        // "off" fails the pattern and %Other is not the watched variable, so neither store runs a
        // task.
        Variables.storeVar(app, "%Alarm", "off");
        Variables.storeVar(app, "%Other", "on");
        assertEquals(0, runStarted());
        // "onward" matches "on*".
        Variables.storeVar(app, "%Alarm", "onward");
        assertEquals(1, runStarted());
        await("%Set");
        // Clearing %Alarm fires Cleared, and Alarm does not run again because no value was set.
        Variables.clearVar(app, "%Alarm");
        assertEquals(1, runStarted());
        await("%Gone");

        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        assertEquals(1, runStarted());
        await("%Paper");
        // The event ran once for its one occurrence; unlike a state, it starts nothing more.
        assertEquals(0, runStarted());
    }

    private static Intent phone(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    // job 2: the boot starts the monitor and its event runs; the manifest's phone receiver hands
    // on a call, matched by its state and number
    @Test
    public void theBootStartsTheMonitorAndTheManifestReceiversHandOn() throws Exception {
        profile("Boot", new TaskEvent(411), "%Booted");
        TaskEvent ring = new TaskEvent(6);
        ring.setArgValue(0, "555*");
        profile("Ring", ring, "%Rang");
        controller.pause();
        // Drains the monitor start that Main's save queued, so the next start read comes from the
        // boot broadcast.
        while (shadowOf(app).getNextStartedService() != null)
            ;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), start.getComponent().getClassName());
        monitor = Robolectric.buildService(MonitorService.class, start).create().startCommand(0, 1);
        // The boot event is the first to run once the monitor is hosted.
        assertEquals(1, runStarted());
        await("%Booted");

        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING, "0123"));
        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE, "5551234"));
        // A ringing call from 0123 fails the number, and an idle report from a matching number
        // fails the state; only both together match.
        assertEquals(0, runStarted());
        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        assertEquals(1, runStarted());
        await("%Rang");
    }

    // job 2: a call that rings and goes back to idle unanswered is missed (2003), by its number
    @Test
    public void aCallThatRingsOutUnansweredIsMissed() throws Exception {
        TaskEvent missed = new TaskEvent(2003);
        missed.setArgValue(0, "555*");
        profile("Missed", missed, "%Missed");
        save();
        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        // Ringing, then off hook, then idle is an answered call; the ring from 0123 goes
        // unanswered but fails the number.
        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE, null));
        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING, "0123"));
        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertEquals(0, runStarted());
        // Ringing straight to idle is missed, and the number comes from the ringing intent because
        // the idle intents carry null.
        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        app.sendBroadcast(phone(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertEquals(1, runStarted());
        await("%Missed");
    }

    // the system's message: a 3GPP deliver PDU from the number (ISDN), with UCS-2 text
    private static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The sender's length byte counts digits, not bytes.
        pdu.write(new byte[] { 0, 4, (byte) from.length(), (byte) 0x81 }, 0, 4);
        // Digits are packed two to a byte, with the second digit in the high nibble; an odd count
        // fills the last high nibble with 0xF. For "5551234" this gives 0x55, 0x15, 0x32, 0xF4.
        for (int i = 0; i < from.length(); i += 2)
            pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | from.charAt(i) - '0');
        // UTF-16BE bytes are UCS-2 for this text, and the length byte written next is their count.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // protocol 0, UCS-2, sent 26-12-15 10:00 UTC
        pdu.write(new byte[] { 0, 8, 0x62, 0x21, 0x51, 0x01, 0, 0, 0, (byte) body.length }, 0, 10);
        pdu.write(body, 0, body.length);
        // Sent as the system's SMS_RECEIVED broadcast, with the PDU in the "pdus" extra and "3gpp"
        // as the format.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[] { pdu.toByteArray() });
    }

    // job 2: a received message (7) by its sender and text
    @Test
    public void aReceivedMessageRunsItsTaskBySenderAndText() throws Exception {
        TaskEvent received = new TaskEvent(7);
        // Argument 1 is the sender pattern and argument 2 the text pattern; both must match, so a
        // message from 0123 that matches the text and a "hello" from 5551234 run nothing.
        received.setArgValue(1, "555*");
        received.setArgValue(2, "*meet*");
        profile("Sms", received, "%Sms");
        save();
        app.sendBroadcast(sms("0123", "meet at 5"));
        app.sendBroadcast(sms("5551234", "hello"));
        assertEquals(0, runStarted());
        app.sendBroadcast(sms("5551234", "meet at 5"));
        assertEquals(1, runStarted());
        await("%Sms");
    }

    // job 2: Send SMS's result is event 2005 when the message went, 2010 when not, by the number
    @Test
    public void theResultOfSendSmsIsAnEvent() throws Exception {
        TaskEvent sent = new TaskEvent(2005);
        sent.setArgValue(0, "555*");
        profile("Sent", sent, "%Sent");
        profile("Failed", new TaskEvent(2010), "%Failed");
        save();
        // A temporary task holding only action 41 with the number and the text runs through the
        // executor like a profile task.
        ProfileTask t = SceneManager.newTempTask();
        t.getParams().add(Actions.act(41, "5551234", "hi", false));
        // a phone with one SMS subscription (Robolectric has no SMS service to ask for it)
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        try {
            // startTask queues an executor start, which runStarted hosts.
            ExecuteService.startTask(app, t, 0, -1, null, null, null);
            assertEquals(1, runStarted());
            long end = System.currentTimeMillis() + 5000;
            // Waits until the task has finished, so the SMS manager has recorded the message
            // before its sent intent is read.
            while (!t.isFinished() && System.currentTimeMillis() < end)
                Thread.sleep(10);
        } finally {
            // Restored in finally because SmsManager.getDefault() is shared with the tests that
            // follow.
            ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", Integer.MAX_VALUE);
        }
        PendingIntent result = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
        // RESULT_OK fires event 2005, and 5551234 matches "555*".
        result.send(app, Activity.RESULT_OK, null);
        assertEquals(1, runStarted());
        await("%Sent");
        // An error code fires event 2010; Failed sets no number pattern.
        result.send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        assertEquals(1, runStarted());
        await("%Failed");
    }

    private static AttributeBundle bundle(String tag, Object... keysAndValues) {
        AttributeBundle b = new AttributeBundle(tag, 1);
        // Keys and values alternate; an Integer value is stored as an int and any other value as a
        // String, so an odd-length list fails on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2)
            if (keysAndValues[i + 1] instanceof Integer)
                b.putInt((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
            else
                b.putString((String) keysAndValues[i], (String) keysAndValues[i + 1]);
        return b;
    }

    private static Intent battery(int level, int plugged) {
        // With a scale of 100 the level is a percent, and plugged 0 means running on battery.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Stamped with the current wall-clock and elapsed-realtime times.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private static AccessibilityEvent window(String pkg, String title) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        // The class name is the package plus ".Main", the same activity name the Mail app context
        // gets through AppSelect below.
        e.setClassName(pkg + ".Main");
        e.getText().add(title);
        return e;
    }

    private static String clock(int minute) {
        // Wraps past midnight: for minute 1980, 1980 % 1440 = 540, which gives "09:00".
        return String.format("%02d:%02d", minute % 1440 / 60, minute % 60);
    }

    // job 4: time, day, place and app contexts and the window event (463) by its title, as the
    // user sets them in the editor
    @Test
    public void timeDayPlaceAndAppContexts() throws Exception {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        ContextEdit edit = add(1, -1);
        // The range runs from now plus 23 hours to now plus one hour. At 10:00, minute 600 gives
        // "09:00" to "11:00"; at 23:30 it gives "22:30" to "00:30", which crosses midnight.
        edit.editTexts[0].setText(clock(minute + 23 * 60));
        edit.editTexts[1].setText(clock(minute + 60));
        profile("Now", edit, "%Now");
        edit = add(2, -1);
        // DAY_OF_WEEK counts from 1 for Sunday, so today's box is at index today - 1.
        edit.checkBoxes[today - 1].setChecked(true);
        profile("Today", edit, "%Today");
        // Sets only tomorrow's bit, so this profile must never run today. today % 7 + 1 maps
        // Saturday (7) to Sunday (1) and Tuesday (3) to Wednesday (4).
        profile("Tomorrow", ProfileContext.fromBundle(2, bundle("Day", "wday", 1 << (today % 7 + 1))), "%Tomorrow");
        edit = add(3, -1);
        edit.editTexts[0].setText("1,1");
        // A radius of -50 is refused and the editor stays open; 500 is then accepted.
        edit.editTexts[1].setText("-50");
        MainTest.close(main, edit);
        assertFalse(edit.isFinishing());
        edit.editTexts[1].setText("500");
        profile("Place", edit, "%Here");

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Main";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.nonLocalizedLabel = "Mail";
        // The launcher query that AppSelect makes returns this one app, so item 0 in its list is
        // Mail.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), mail);
        edit = add(0, -1);
        // The first icon starts AppSelect for a result, and its result intent is handed back to
        // the editor as the user's pick.
        edit.icons[0].performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        AppSelect apps = Robolectric.buildActivity(AppSelect.class, pick).setup().get();
        shadowOf((ListView) ((ViewGroup) apps.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(0);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(apps).getResultIntent());
        profile("Mail", edit, "%Mail");
        exitTask(main.data.getProfileByName("Mail"), "%MailDone");
        edit = add(5, 463);
        edit.editTexts[0].setText("Inbox*");
        profile("Inbox", edit, "%Inbox");
        // Location permission is granted before the save, so the monitor can ask for locations
        // once it starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        save();
        // Only Now and Today hold at save; Tomorrow, the place, the app and the window event do
        // not.
        assertEquals(2, runStarted());
        await("%Now");
        await("%Today");

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A location at 0,0 is far from the centre 1,1, so Place stays inactive.
        shadowOf(lm).simulateLocation(at(0, 0));
        assertEquals(0, runStarted());
        // the monitor asks for a fix a minute
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        // 1.001,1 lies about 111 metres north of 1,1, inside the 500-metre radius.
        shadowOf(lm).simulateLocation(at(1.001, 1));
        assertEquals(1, runStarted());
        await("%Here");

        MyAccessibilityService access = Robolectric.buildService(MyAccessibilityService.class).create().get();
        // The mail window makes the Mail app context hold, and its title "Inbox (3)" matches
        // "Inbox*", so two tasks start.
        access.onAccessibilityEvent(window("com.example.mail", "Inbox (3)"));
        assertEquals(2, runStarted());
        await("%Mail");
        await("%Inbox");
        // A window from another app ends the Mail context, so only Mail's exit task runs.
        access.onAccessibilityEvent(window("com.example.game", "Level 1"));
        assertEquals(1, runStarted());
        await("%MailDone");
        assertEquals("", var("%Tomorrow"));
    }

    // job 3: the battery's broadcast makes a battery state hold, with the bounds set in the editor
    @Test
    public void theBatteryStateIsHeardFromTheDevice() throws Exception {
        // Sticky, so the monitor reads 20 percent when it starts, which is below the 50 to 100
        // range.
        app.sendStickyBroadcast(battery(20, 0));
        ContextEdit edit = add(4, 140);
        edit.editTexts[0].setText("50");
        // An upper bound of 101 is refused with a toast, and the same editor takes 100 next.
        edit.editTexts[1].setText("101");
        MainTest.close(main, edit);
        assertEquals("#559 : #1399 (0-100)", ShadowToast.getTextOfLatestToast());
        edit.editTexts[1].setText("100");
        profile("Full", edit, "%Full");
        save();
        assertEquals(0, runStarted());
        // 80 percent falls inside 50 to 100.
        app.sendStickyBroadcast(battery(80, 0));
        assertEquals(1, runStarted());
        await("%Full");
    }

    // job 3: each state that this device reports, in and out of the state
    @Test
    public void statesAreJudgedFromTheDevice() {
        app.sendStickyBroadcast(battery(50, BatteryManager.BATTERY_PLUGGED_USB));
        // Both bounds are inclusive: 50 lies in 50 to 50 but not in 51 to 100.
        assertTrue(state(140, 50, 50).holds(app));
        assertFalse(state(140, 51, 100).holds(app));
        // power: any, AC, USB, wireless
        assertTrue(state(10, 0).holds(app));
        // USB power meets option 2 and fails option 1.
        assertTrue(state(10, 2).holds(app));
        assertFalse(state(10, 1).holds(app));
        app.sendStickyBroadcast(battery(50, 0));
        // Once unplugged, even the "any" option fails.
        assertFalse(state(10, 0).holds(app));

        assertFalse(state(100).holds(app));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // The state follows the global airplane-mode setting.
        assertTrue(state(100).holds(app));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 0));
        // A headset plugged in without a microphone meets options 0 and 2 but not 1.
        assertTrue(state(30, 0).holds(app));
        assertTrue(state(30, 2).holds(app));
        assertFalse(state(30, 1).holds(app));

        app.sendStickyBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        // Option 0 holds on a car dock, while the desk dock value fails.
        assertTrue(state(80, 0).holds(app));
        assertFalse(state(80, Intent.EXTRA_DOCK_STATE_DESK).holds(app));

        // display orientation: portrait, landscape
        int orientation = app.getResources().getConfiguration().orientation;
        // orientation - 1 maps portrait (1) to option 0 and landscape (2) to option 1, and 2 -
        // orientation is always the other option.
        assertTrue(state(122, orientation - 1).holds(app));
        assertFalse(state(122, 2 - orientation).holds(app));

        // the variable state's operators: matches, then the maths ones
        Variables.storeVar(app, "%Level", "7");
        // With "7" against "8", operator 4 holds and operator 5 does not; an unset variable fails
        // operator 0 and holds for operator 9.
        assertTrue(state(165, "%Level", 4, "8").holds(app));
        assertFalse(state(165, "%Level", 5, "8").holds(app));
        assertFalse(state(165, "%Unset", 0, "x").holds(app));
        assertTrue(state(165, "%Unset", 9, "").holds(app));

        // the wifi network by SSID pattern
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertFalse(state(160, "Home*", "", "").holds(app));
        WifiInfo info = wm.getConnectionInfo();
        // The SSID and the network id are both set before the info is put back on the manager.
        shadowOf(info).setSSID("Home Net");
        shadowOf(info).setNetworkId(3);
        shadowOf(wm).setConnectionInfo(info);
        assertTrue(state(160, "Home*", "", "").holds(app));
        assertFalse(state(160, "Work", "", "").holds(app));

        // a sensor state holds only on a reading that the monitor heard
        assertFalse(state(103, 0, 100).holds(app));
    }

    // a device provider's table (the path's first part) in memory; the test puts in the rows
    // that the provider would answer with
    public static class Rows extends ContentProvider {
        /**
         * An in-memory database belongs to each provider instance, so each authority registered
         * below has its own tables.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] values, String order) {
            // The first path segment names the table; grouping and having are not used.
            return db.query(uri.getPathSegments().get(0), columns, where, values, null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues row) {
            // The first insert into a table creates it with that row's keys as untyped columns, so
            // later rows for the table must use the same keys.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + uri.getPathSegments().get(0) + " (" + TextUtils.join(",", row.keySet()) + ")");
            db.insert(uri.getPathSegments().get(0), null, row);
            return uri;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] values) { return 0; }
        @Override public int update(Uri uri, ContentValues row, String where, String[] values) { return 0; }
    }

    private static ContentValues row(Object... keysAndValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2)
            v.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        return v;
    }

    // job 3: a missed call not yet seen, an unread message and a calendar event now, read from
    // the providers when the clock ticks
    @Test
    public void providerStatesAreReadFromTheDevice() throws Exception {
        // The same in-memory provider stands in for the call log, SMS and calendar authorities.
        Robolectric.setupContentProvider(Rows.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(Rows.class, "sms");
        Robolectric.setupContentProvider(Rows.class, CalendarContract.AUTHORITY);
        Uri instances = Uri.parse("content://" + CalendarContract.AUTHORITY + "/instances");
        // Missed matches number "555*", Unread matches a sender and a text pattern, and Meeting
        // matches title "Standup*" in calendar "Work".
        profile("Missed", state(107, "555*"), "%Missed");
        profile("Unread", state(147, 0, "555*", "*meet*"), "%Unread");
        profile("Meeting", state(5, "Standup*", "", "", 0, "Work"), "%Meeting");
        // seen, read, in another calendar
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row("number", "5551234", "type", CallLog.Calls.MISSED_TYPE, "new", 0));
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, row("address", "5551234", "body", "meet at 5", "read", 1));
        app.getContentResolver().insert(instances, row("title", "Standup", "description", "", "eventLocation", "",
                "calendar_displayName", "Home", "visible", 1, "begin", 0));
        save();
        // Each first row fails one condition (seen, read, or in the Home calendar), so nothing
        // holds at save.
        assertEquals(0, runStarted());

        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row("number", "5551234", "type", CallLog.Calls.MISSED_TYPE, "new", 1));
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, row("address", "5551234", "body", "meet at 5", "read", 0));
        app.getContentResolver().insert(instances, row("title", "Standup", "description", "", "eventLocation", "",
                "calendar_displayName", "Work", "visible", 1, "begin", 0));
        // The minute tick makes the monitor read the providers again, and all three states now
        // hold.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(3, runStarted());
        await("%Missed");
        await("%Unread");
        await("%Meeting");
    }

    private static NetworkInfo mobile(NetworkInfo.State state) {
        // The detailed state is looked up by the simple state's name, so CONNECTED gives
        // DetailedState.CONNECTED.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_MOBILE, 0, true, state);
    }

    private static Intent acl(String address, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        // The name set on the shadow device is what Car's "Car*" pattern is matched against.
        shadowOf(d).setName(name);
        return new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d);
    }

    // job 3: a ringing call by its number, mobile data and a connected Bluetooth device, heard
    // from the phone, the network and the device's connections
    @Test
    public void callMobileDataAndBluetoothStatesAreHeardFromTheDevice() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data starts disconnected, so Data does not hold at save.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile(NetworkInfo.State.DISCONNECTED));
        profile("Call", state(40, 0, "555*"), "%Call");
        profile("Data", state(110), "%Data");
        profile("Car", state(3, "Car*", ""), "%Car");
        save();
        assertEquals(0, runStarted());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state on the shadow reaches the monitor without a broadcast; a ringing
        // call from 0123 fails "555*".
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0123");
        assertEquals(0, runStarted());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertEquals(1, runStarted());
        await("%Call");

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile(NetworkInfo.State.CONNECTED));
        // The connectivity broadcast makes the monitor read the mobile network again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, runStarted());
        await("%Data");

        // "Phone" fails "Car*", while "Car Kit" matches.
        app.sendBroadcast(acl("00:11:22:33:44:55", "Phone"));
        assertEquals(0, runStarted());
        app.sendBroadcast(acl("00:11:22:33:44:66", "Car Kit"));
        assertEquals(1, runStarted());
        await("%Car");
    }

    // the rules of the time, day, place and app checks
    @Test
    public void timeDayPlaceAndAppRules() {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 15, 23, 30);
        // Times are minutes from midnight: night runs from 1320 to 360 and wraps past midnight,
        // and evening runs from 1080 to 1410.
        TimeContext night = new TimeContext(bundle("Time", "from", 22 * 60, "to", 6 * 60));
        TimeContext evening = new TimeContext(bundle("Time", "from", 18 * 60, "to", 23 * 60 + 30));
        // 23:30 lies in both ranges, so a wrapped range works and the end minute 1410 is included.
        assertTrue(night.contains(c));
        assertTrue(evening.contains(c));
        c.set(Calendar.HOUR_OF_DAY, 6);
        c.set(Calendar.MINUTE, 1);
        // 06:01 falls after night's end and before evening's start.
        assertFalse(night.contains(c));
        assertFalse(evening.contains(c));

        // the 15th is a Tuesday: a week day or a month day is enough
        assertTrue(new DayContext(bundle("Day", "mday", 1 << 15)).contains(c));
        assertTrue(new DayContext(bundle("Day", "wday", 1 << Calendar.TUESDAY, "mday", 1 << 3)).contains(c));
        assertFalse(new DayContext(bundle("Day", "wday", 1 << Calendar.MONDAY)).contains(c));
        c.set(Calendar.DAY_OF_MONTH, 31);
        // Day 31 uses bit 31, the sign bit of an int, and still matches.
        assertTrue(new DayContext(bundle("Day", "mday", 1 << 31)).contains(c));

        LocationContext place = new LocationContext(bundle("Loc", "lat", "51.5", "lon", "-0.1", "rad", 200));
        // 0.001 degree of latitude is about 111 metres, inside 200, while 0.01 degree is about 1.1
        // kilometres, outside; a null location never matches.
        assertTrue(place.contains(at(51.501, -0.1)));
        assertFalse(place.contains(at(51.51, -0.1)));
        assertFalse(place.contains(null));

        AppContext activity = new AppContext(bundle("App", "pkg", "com.a", "act", "com.a.Edit"));
        // With an activity set, the package and the activity must both match, and a null component
        // fails.
        assertTrue(activity.matches(new ComponentName("com.a", "com.a.Edit")));
        assertFalse(activity.matches(new ComponentName("com.a", "com.a.Main")));
        assertFalse(activity.matches(null));
    }

    private static Sensor sensor(SensorManager sm, int type) {
        Sensor s = ShadowSensor.newInstance(type);
        // Every sensor gets a maximum range of 5, which is also the proximity sensor's farthest
        // reading.
        shadowOf(s).setMaximumRange(5);
        shadowOf(sm).addSensor(s);
        return s;
    }

    private int read(SensorManager sm, Sensor s, float... values) {
        // Sends one reading to every registered listener and returns the number of starts it
        // causes.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, values).build());
        return runStarted();
    }

    // light in lux and the field's strength against their ranges; proximity near below the
    // sensor's farthest reading; the listener goes with the monitor
    @Test
    public void sensorStatesFollowTheReadings() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensor(sm, Sensor.TYPE_LIGHT);
        Sensor near = sensor(sm, Sensor.TYPE_PROXIMITY);
        Sensor field = sensor(sm, Sensor.TYPE_MAGNETIC_FIELD);
        profile("Light", state(103, 10, 100), "%Light");
        profile("Near", state(125), "%Near");
        profile("Field", state(106, 0, 40, 60), "%Field");
        save();
        assertEquals(0, runStarted());
        // 500 lux is above the 10 to 100 range, and 50 lux is inside it.
        assertEquals(0, read(sm, light, 500));
        assertEquals(1, read(sm, light, 50));
        await("%Light");
        // A proximity reading of 5 equals the maximum range and counts as far; 0 counts as near.
        assertEquals(0, read(sm, near, 5));
        assertEquals(1, read(sm, near, 0));
        await("%Near");
        // The field's strength is the length of the vector: 3,4,0 gives 5, outside 40 to 60, and
        // 30,40,0 gives sqrt(900 + 1600) = 50, inside.
        assertEquals(0, read(sm, field, 3, 4, 0));
        assertEquals(1, read(sm, field, 30, 40, 0));
        await("%Field");
        // Destroying the monitor must unregister its sensor listeners; the field is nulled so
        // stopServices does not destroy it again.
        monitor.destroy();
        monitor = null;
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    private int scan(ScanResult... networks) {
        // The results are set on the shadow first, and then the broadcast tells the monitor to
        // read them.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(networks));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return runStarted();
    }

    private static ScanResult network(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = "00:11:22:33:44:55";
        // The capabilities contain WPA, so "*WPA*" matches, and 2437 MHz is 2.4 GHz channel 6.
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.frequency = 2437;
        return r;
    }

    private static CellInfo cell(int lac, int cid) {
        return CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(lac).setCid(cid).build()).build();
    }

    // a network of the scan by SSID, capabilities, least signal and channel; a cell of the
    // phone's by the %CELLID text of one of the lines
    @Test
    public void nearbyNetworksAndCellsFollowScansAndThePhone() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Arguments are SSID "Home*", capabilities "*WPA*", least signal 5 and channel 6.
        profile("Wifi", state(170, "Home*", "", "*WPA*", 5, 6), "%Wifi");
        // Two lines, either of which may match one of the phone's cells.
        profile("Cell", state(7, "[7,1,*\n[12,34,*"), "%Cell");
        save();
        assertEquals(0, runStarted());
        // "Work" fails the SSID pattern.
        assertEquals(0, scan(network("Work")));
        // the host gives every network one signal level: 2 of 0 to 9
        ShadowWifiManager.setSignalLevelInPercent(0.3f);
        // At level 2 even Home falls below the least signal of 5.
        assertEquals(0, scan(network("Work"), network("Home")));
        ShadowWifiManager.setSignalLevelInPercent(1f);
        // At full signal, Home meets every condition.
        assertEquals(1, scan(network("Home")));
        await("%Wifi");

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Cells 12/99 and 13/34 match neither line; setting cells on the shadow reaches the
        // monitor without a broadcast.
        shadowOf(tm).setAllCellInfo(Arrays.asList(cell(12, 99), cell(13, 34)));
        assertEquals(0, runStarted());
        // Cell 12/34 matches the second line.
        shadowOf(tm).setAllCellInfo(Arrays.asList(cell(12, 99), cell(12, 34)));
        assertEquals(1, runStarted());
        await("%Cell");
    }
}
