/*
 * tests for alert and app actions that drive whole tasks: each test builds Params with act, start
 * puts them into a temporary task and starts ExecuteService from the recorded service intent, and
 * run then polls until the task ends while idling the main looper. Results are read back from
 * Robolectric shadows (toasts, notifications, vibrator, started activities, camera) and from the
 * task's local variable %done. The service is shared state: every start first ends the previous
 * one, and the After method ends the last one, so loops never outlive a test.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.AlarmClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import static net.ixletro.android.tasker.Actions.act;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// alert and app actions run in tasks started as the program starts them (see TaskRunTest)
@RunWith(RobolectricTestRunner.class)
public class AlertAppActionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * holds the current service so that both the next start and the After method can end it.
     */
    private ServiceController<ExecuteService> service;

    @After
    public void stopService() throws InterruptedException {
        Actions.end(service);
        service = null;
    }

    private ProfileTask start(Param... actions) throws InterruptedException {
        // ends any service from an earlier start in the same test, so several run calls in one
        // test never overlap.
        stopService();
        final ProfileTask t = SceneManager.newTempTask();
        t.setName("Alerts");
        for (Param p : actions)
            t.getParams().add(p);
        // startTask only records a service start on the application; the service is built by hand
        // from that intent, and create then startCommand make it run the task.
        ExecuteService.startTask(app, t, 0, -1, null, null, null);
        final Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ExecuteService.class, intent).create().startCommand(0, 1);
        return t;
    }

    private ProfileTask run(Param... actions) throws InterruptedException {
        final ProfileTask t = start(actions);
        // polls for at most ten seconds, idling the main looper between checks so work the task
        // posts to the main thread gets run.
        final long end = System.currentTimeMillis() + 10000;
        while (!t.isFinished() && System.currentTimeMillis() < end)
            idleMain();
        assertTrue("ended", t.isFinished());
        // one more idle after the task ends, so anything posted by its last action runs before the
        // asserts.
        idleMain();
        return t;
    }

    private static void idleMain() throws InterruptedException {
        // idleFor runs main-looper work due within the next 50 ms; the short sleep gives the loop
        // thread time to advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    // a failed action stops the task, so the marker after it stays unset
    private static String marker(ProfileTask t) {
        return t.getLocalVars().getString("%done");
    }

    /**
     * done() goes last in a task, so %done reads "yes" only when every action before it succeeded.
     */
    private static Param done() {
        return act(547, "%done", "yes");
    }

    @Test
    public void flashShowsToastWithVariablesExpanded() throws Exception {
        Variables.storeVar(app, "%Who", "world");
        // the toast text shows %Who replaced by the global variable stored before the run.
        run(act(548, "hello %Who", false), done());
        assertEquals("hello world", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationPostedAndCancelledByTitle() throws Exception {
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // positional arguments: a title using a local variable, a body, null leaving index 2
        // unset, 4 as the number and true for the ongoing flag that is asserted below.
        final Param n = act(523, "Title %num", "Body", null, 4, true);
        run(act(547, "%num", "1"), n, act(523, "Other", "Two"));
        final List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(2, posted.size());
        // notifications are looked up by a null tag and an id equal to the hash of the expanded
        // title, so the earlier %num of "1" gives "Title 1".
        final Notification first = shadowOf(nm).getNotification(null, "Title 1".hashCode());
        assertEquals("Body", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(4, first.number);
        assertTrue((first.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // cancelling by title removes only the matching notification, leaving "Other".
        run(act(779, "Title 1"));
        assertEquals(1, shadowOf(nm).size());
        assertNull(shadowOf(nm).getNotification(null, "Title 1".hashCode()));
        // an empty title cancels all that remain, so the count drops to zero.
        run(act(779, ""));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void notificationVibrateUsesItsPattern() throws Exception {
        final Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // the comma list becomes the long array given to the vibrator, and the notification is
        // still posted.
        run(act(536, "Buzz", "", null, 0, "0,100,50,300"));
        assertArrayEquals(new long[] {0, 100, 50, 300}, shadowOf(v).getPattern());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void notificationLedAndSound() throws Exception {
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the arguments 2 and 300 give the LED colour and on-time asserted below.
        run(act(525, "Led", "", null, 0, 2, 300));
        final Notification led = shadowOf(nm).getNotification(null, "Led".hashCode());
        assertEquals(0xff0000ff, led.ledARGB);
        assertEquals(300, led.ledOnMS);
        // a sound the player can't read fails the action after the notification is posted
        assertNull(marker(run(act(538, "Snd", "", null, 0, "/none.ogg"), done())));
        assertNotNull(shadowOf(nm).getNotification(null, "Snd".hashCode()));
        // registering media info for this path lets the player read it, so this time the action
        // succeeds and the marker is set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/ding.ogg"), new ShadowMediaPlayer.MediaInfo(100, 0));
        assertEquals("yes", marker(run(act(538, "Snd", "", null, 0, "/ding.ogg"), done())));
    }

    @Test
    public void vibrateForItsTimeAndBadPatternFails() throws Exception {
        final Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // a single integer argument is the vibration length, 700 ms here.
        run(act(61, 700));
        assertEquals(700, shadowOf(v).getMilliseconds());
        // "1,x" holds a part that is not a number, so the action fails and the task stops before
        // done().
        final ProfileTask bad = run(act(62, "1,x"), done());
        assertNull(marker(bad));
        final ProfileTask good = run(act(62, "0,20,30,40"), done());
        assertEquals("yes", marker(good));
        assertArrayEquals(new long[] {0, 20, 30, 40}, shadowOf(v).getPattern());
    }

    @Test
    public void appActionsStartTheirActivities() throws Exception {
        final Param load = new Param(20);
        // this setArg takes three strings at index 0: package, class and label.
        load.setArg(0, "com.example.x", "com.example.x.Main", "X");
        load.setArg(1, "http://%Host/");
        Variables.storeVar(app, "%Host", "h");
        // three activities are started in order, so they are read back alarm first and the loaded
        // app last.
        run(load, act(25), act(566, 7, 30, "Wake", false));
        // the latest first
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, i.getAction());
        assertEquals(7, i.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, i.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Wake", i.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertTrue(i.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false));
        i = shadowOf(app).getNextStartedActivity();
        assertTrue(i.hasCategory(Intent.CATEGORY_HOME));
        i = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.x.Main", i.getComponent().getClassName());
        assertEquals("http://h/", i.getDataString());
    }

    @Test
    public void loadAppWithoutLaunchIntentFails() throws Exception {
        final Param load = new Param(20);
        // an empty class and a package with no launch intent make the action fail, so nothing
        // starts and the marker stays unset.
        load.setArg(0, "com.example.none", "", "None");
        final ProfileTask t = run(load, done());
        assertNull(marker(t));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void killAppKillsItsPackage() throws Exception {
        final Param kill = new Param(18);
        kill.setArg(0, "com.example.k", "", "K");
        run(kill);
        // the shadow ActivityManager records the package passed to the kill.
        assertEquals("com.example.k", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
    }

    @Test
    public void loadLastAppStartsTheAppBeforeTheFrontOne() throws Exception {
        // b becomes the front app after a, so the last-app action starts a.
        MonitorService.setForegroundApp(new ComponentName("com.example.a", "com.example.a.A"));
        MonitorService.setForegroundApp(new ComponentName("com.example.b", "com.example.b.B"));
        run(act(22));
        assertEquals("com.example.a.A", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openMapAndCalendarInsertGiveTheirIntents() throws Exception {
        Variables.storeVar(app, "%Where", "1.5,2.5");
        // the map coordinates come from a variable, 12 is the zoom and "Home" the label; the
        // calendar insert has empty start and end arguments.
        run(act(119, 0, "", "%Where", 12, "Home"), act(567, "", "", "Meet", "Talk", "Room", true, false));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, i.getData());
        assertEquals("Meet", i.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Talk", i.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Room", i.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertTrue(i.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // the label is joined to the coordinates in brackets and encoded into the q parameter.
        assertEquals("geo:1.5,2.5?z=12&q=" + Uri.encode("1.5,2.5(Home)"), i.getDataString());
    }

    @Test
    public void killAppWithRootAndUnknownLightFailWithoutTheirHost() throws Exception {
        final Param kill = new Param(18);
        kill.setArg(0, "com.example.k", "", "K");
        // setting true at index 1 makes the same kill fail here, while killAppKillsItsPackage
        // succeeds without it.
        kill.setArg(1, true);
        assertNull(marker(run(kill, done())));
        // code 999 with an unknown light name fails as well.
        assertNull(marker(run(act(999, "no-such-light", 100), done())));
    }

    @Test
    public void torchNeedsACameraWithFlash() throws Exception {
        final CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // with no camera registered yet the torch action fails; it succeeds only after a camera
        // reporting flash is added.
        assertNull(marker(run(act(511, true), done())));
        final CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", chars);
        run(act(511, true));
        assertTrue(shadowOf(cm).getTorchMode("0"));
    }

    // popup, menu, task icons and HTML popup each show their built-in scene while the task waits
    @Test
    public void sceneActionsShowTheirSceneAndTaskWaits() throws Exception {
        final Param[] actions = {act(550, "Hi", "Popup text"), act(551, "Menu"), act(552, "Icons"), act(941, "<b>hi</b>")};
        // sceneArgs pairs with actions by index and picks each action's scene group name from
        // ActionSpecs.
        final int[] sceneArgs = {3, 2, 6, 1};
        for (int k = 0; k < actions.length; k++) {
            final ProfileTask t = start(actions[k], done());
            final String name = ActionSpecs.getGroupNameFor(actions[k].getCode(), sceneArgs[k]);
            final long end = System.currentTimeMillis() + 20000;
            // waits up to twenty seconds for that scene window to exist and be visible.
            while ((SceneWindow.get(name) == null || !SceneWindow.get(name).getScene().isVisible()) && System.currentTimeMillis() < end)
                idleMain();
            assertTrue(name, SceneWindow.get(name) != null && SceneWindow.get(name).getScene().isVisible());
            // after a further 100 ms the task must still be running, because it waits on its
            // scene.
            Thread.sleep(100);
            assertFalse("parked", t.isFinished());
            // closing the scene lets the task go on; the next start ends this service anyway.
            SceneWindow.get(name).close(true);
        }
    }
}
