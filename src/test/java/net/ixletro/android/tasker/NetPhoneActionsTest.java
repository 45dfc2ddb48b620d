/*
 * Runs network and phone actions through ExecuteService under Robolectric and checks what each
 * leaves behind. The checks cover requests reaching a local HttpServer, global variables the
 * actions write, system settings and radio states, activities started, and messages handed to the
 * shadow SmsManager. Each test builds actions with Actions.act, and run places them in a temporary
 * task, starts the service and waits for the task to finish. The service and server fields are
 * shared between run and the @After method, so whatever a test leaves running is ended before the
 * next test starts.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static net.ixletro.android.tasker.Actions.act;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Network and phone actions run from tasks started as the program starts them.
@RunWith(RobolectricTestRunner.class)
public class NetPhoneActionsTest {

    /**
     * The Robolectric application every action runs against. Its shadow records the services,
     * activities and broadcasts that the assertions read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the service of the latest run so that the next run and stop can end it. It is still
     * null in a test that never calls run.
     */
    private ServiceController<ExecuteService> service;
    /**
     * Only the HTTP test creates a server, so stop must tolerate null here.
     */
    private HttpServer server;

    @After
    public void stop() throws InterruptedException {
        // Ends the last run's service before the server goes down. In a test with no run, service
        // is still null at this point.
        Actions.end(service);
        if (server != null)
            server.stop(0);
    }

    /**
     * Wraps the given actions in a temporary task named Net, starts it and blocks until it
     * finishes. It returns the task so that callers can read its local variables.
     */
    private ProfileTask run(Param... actions) throws InterruptedException {
        final ProfileTask t = SceneManager.newTempTask();
        t.setName("Net");
        for (Param p : actions)
            t.getParams().add(p);
        // A test that runs several tasks ends the previous run's service here before building a
        // new one.
        Actions.end(service);
        // The start request is only recorded by Robolectric's shadow and does not create the
        // service. The next lines pick up that recorded intent and build the service from it by
        // hand.
        ExecuteService.startTask(app, t, 0, -1, null, null, null);
        final Intent intent = shadowOf(app).getNextStartedService();
        // Calling create and then startCommand with start id 1 mirrors the framework's lifecycle
        // calls, and this delivers the intent to the service.
        service = Robolectric.buildService(ExecuteService.class, intent).create().startCommand(0, 1);
        // Draining the main looper runs work the service posted there. Anything finishing on
        // another thread is caught by the polling loop below.
        shadowOf(Looper.getMainLooper()).idle();
        // A ten-second limit keeps a stuck task from hanging the suite; the assertion after the
        // loop then fails instead.
        final long end = System.currentTimeMillis() + 10000;
        while (!t.isFinished() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(t.isFinished());
        return t;
    }

    /**
     * Reads a variable by name from the application's store, where the actions write their
     * results.
     */
    private static String global(String name) {
        return Variables.getValueIn(RuntimeEnvironment.getApplication(), name, null);
    }

    @Test
    public void httpGetAndPostReachTheServerAndSetTheResult() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below, and a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler echoes the method, URI, body and Cookie header on one line, so a single
        // assertion checks everything the action sent. A missing Cookie header prints as null.
        server.createContext("/", ex -> {
            final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final byte[] answer = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body + " "
                + ex.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
            // Only the path /missing answers 404, which lets the last case exercise a failing
            // request against the same server.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        final String host = "127.0.0.1:" + server.getAddress().getPort();
        // Storing the address in %Host lets the first request check variable replacement both in
        // the server argument and inside the query.
        Variables.storeVar(app, "%Host", host);

        run(act(118, "%Host", "page", "a=1 2\nb=%Host", "id=7", 5));
        assertEquals("200", global("%HTTPR"));
        // The two newline-separated pairs come back as a form-encoded query: the space becomes +
        // and the colon of the replaced %Host becomes %3A. The body is empty, which leaves two
        // spaces, and id=7 returns as the Cookie header.
        assertEquals("GET /page?a=1+2&b=" + host.replace(":", "%3A") + "  id=7", global("%HTTPD"));

        // The answer goes to a file in a fresh temporary directory so that both its contents and
        // the reported length can be checked.
        final File out = new File(Files.createTempDirectory("http").toFile(), "answer.txt");
        // The server here is given literally and the path carries a leading slash. The seventh
        // argument is the file the answer is saved to.
        run(act(116, host, "/form", "x=y", "", 5, "", out.getPath()), act(547, "%after", "1"));
        assertEquals("POST /form x=y null", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // %HTTPL must equal the saved file's size: the echo "POST /form x=y null" is 4+1+5+1+3+1+4
        // = 19 bytes.
        assertEquals(String.valueOf(out.length()), global("%HTTPL"));

        // an error answer fails the action and stops the task
        final ProfileTask failed = run(act(118, host, "missing", "", "", 5), act(547, "%after", "1"));
        assertEquals("404", global("%HTTPR"));
        assertNull(failed.getLocalVars().getString("%after"));
    }

    @Test
    public void radiosAndSettingsFollowOnOffAndToggle() throws Exception {
        final ContentResolver cr = app.getContentResolver();
        final WifiManager wm = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        // Wi-Fi starts off, so the toggle below has a known state to flip.
        wm.setWifiEnabled(false);
        // The first boolean argument is given index 2, and the test expects this to flip Wi-Fi
        // from off to on. Mobile data is driven the same way further down.
        final Param toggleWifi = act(425);
        toggleWifi.setBoolIndex(0, 2);
        // All seven actions run in one task. Each assertion below checks one action's effect and
        // none depends on the others.
        run(act(333, true), act(323, true, false, false, true, false), act(331, false), toggleWifi,
            act(427, 2), act(294, true), act(295, "Desk %Undefined"));
        // Airplane mode is checked twice: in the global setting, and in an
        // ACTION_AIRPLANE_MODE_CHANGED broadcast whose state extra is true.
        assertEquals(1, Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
            Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(i.getAction()) && i.getBooleanExtra("state", false)));
        // The comma-joined radio list is compared as an exact string, so both its order and its
        // separator matter.
        assertEquals("bluetooth,wifi", Settings.Global.getString(cr, Settings.Global.AIRPLANE_MODE_RADIOS));
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertTrue(wm.isWifiEnabled());
        // The sleep policy must equal the 2 passed to its action, with no change.
        assertEquals(2, Settings.Global.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY));
        final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        assertTrue(bt.isEnabled());
        // %Undefined has no value, so it stays as literal text in the adapter's name.
        assertEquals("Desk %Undefined", bt.getName());

        // A plain false turns Wi-Fi off again, which covers the non-toggle path of the same action
        // code.
        run(act(425, false));
        assertFalse(wm.isWifiEnabled());
    }

    @Test
    public void composeAndCallActionsStartTheirActivities() throws Exception {
        // %Num is stored as a global, so every action below sees its value when replacing
        // variables.
        Variables.storeVar(app, "%Num", "555123");
        // The code 90 is used twice: the call with true reads back as ACTION_CALL and the call
        // with false as ACTION_DIAL.
        run(act(104, "http://127.0.0.1/x"), act(125, "a@b.c", "Subj", "Body"), act(90, "%Num", true), act(90, "%Num", false),
            act(250, "%Num", "hi %Num"), act(97, "", "777"));
        // the last started comes first
        assertEquals("**21*777#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("smsto:555123", i.getDataString());
        assertEquals("hi 555123", i.getStringExtra("sms_body"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, i.getAction());
        assertEquals("tel:555123", i.getDataString());
        i = shadowOf(app).getNextStartedActivity();
        // The @ in the address comes back percent-encoded as %40 in the mailto data string.
        assertEquals("mailto:a%40b.c", i.getDataString());
        assertEquals("Subj", i.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", i.getStringExtra(Intent.EXTRA_TEXT));
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://127.0.0.1/x", i.getDataString());
    }

    @Test
    public void smsTextLongTextAndDataGoToTheSmsManager() throws Exception {
        // a phone with one SMS subscription (Robolectric has no SMS service to ask for it)
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        Variables.storeVar(app, "%Num", "555123");
        // This builds a 200-character string of x, which is long enough that the second send goes
        // out through the multipart call.
        final String longText = new String(new char[200]).replace('\0', 'x');
        // The finally block puts mSubId back to Integer.MAX_VALUE even if the run throws, so the
        // shared default SmsManager does not carry the field into later tests.
        try {
            // The third action carries a port and a payload, and the data assertions below read
            // them back as port 6000 and the UTF-8 bytes of "data".
            run(act(41, "%Num", "hi %Num", true), act(41, "556", longText, false), act(42, "%Num", 6000, "data"));
        } finally {
            ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", Integer.MAX_VALUE);
        }
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertEquals("555123", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hi 555123", sms.getLastSentTextMessageParams().getText());
        // Joining the parts must give back the original text exactly, so the split neither loses
        // nor adds characters.
        assertEquals(longText, String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
        assertEquals(6000, sms.getLastSentDataMessageParams().getDestinationPort());
        assertEquals("data", new String(sms.getLastSentDataMessageParams().getData(), StandardCharsets.UTF_8));
        // the first alone keeps a copy in the sent box
        final List<ShadowContentResolver.InsertStatement> sent = shadowOf(app.getContentResolver()).getInsertStatements();
        // There is exactly one insert, so the second send of the same action code, given false,
        // writes nothing to the provider.
        assertEquals(1, sent.size());
        assertEquals(Telephony.Sms.Sent.CONTENT_URI, sent.get(0).getUri());
        assertEquals("hi 555123", sent.get(0).getContentValues().getAsString(Telephony.Sms.BODY));
    }

    @Test
    public void mobileDataTogglesWhileRadioAndTetheringReportTheirServices() throws Exception {
        final TelephonyManager tm = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // Data starts off, so the toggle is expected to turn it on.
        tm.setDataEnabled(false);
        final Param toggle = act(433);
        toggle.setBoolIndex(0, 2);
        run(toggle);
        assertTrue(tm.isDataEnabled());
        run(act(433, false));
        // A plain false switches data off again through the same action code.
        assertFalse(tm.isDataEnabled());
        // no phone service here, and SDK 35's WifiManager has no access point switch: both fail
        for (int code : new int[] {732, 113})
            assertNull(run(act(code, true), act(547, "%after", "1")).getLocalVars().getString("%after"));
    }
}
