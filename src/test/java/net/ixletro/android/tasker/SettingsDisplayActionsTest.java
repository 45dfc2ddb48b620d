/*
 * Runs settings and display actions as one-action tasks through ExecuteService, hosted by
 * Robolectric, and checks the device settings, started activities and system services they touch.
 * The run helper builds a temporary task and starts it as the program does. It then builds the
 * service from the next started intent and waits for the task to finish. Once the run log holds a
 * line for every action run so far, it returns the last word of each line. Each test reads the
 * settings, shadows or statuses that its actions should have changed.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static net.ixletro.android.tasker.Actions.act;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Tasks of settings-screen and display actions, started as the program starts tasks.
@RunWith(RobolectricTestRunner.class)
public class SettingsDisplayActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every settings read and write in these tests goes through this application's resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    /**
     * Set by each run and ended before the next one and after each test, so a run never shares the
     * service of an earlier run.
     */
    private ServiceController<ExecuteService> service;
    /**
     * Counts every action run by this test so far, because the log keeps the lines of earlier
     * runs: after a one-action run and then a second one, the second run waits for two lines and
     * its status is at index 1.
     */
    private int logged;

    @After
    public void stopService() throws InterruptedException {
        Actions.end(service);
    }

    // runs the actions as one task to its end and gives the run log's status of each
    private String[] run(Param... actions) throws Exception {
        final ProfileTask t = SceneManager.newTempTask();
        t.setName("T");
        for (Param p : actions)
            t.getParams().add(p);
        // Ends the previous run's service so this run hosts a fresh one built from its own start
        // intent.
        Actions.end(service);
        ExecuteService.startTask(app, t, 0, -1, null, null, null);
        // The host's part: the service is built from the intent that startTask queued, then
        // created and given one start command with start id 1.
        service = Robolectric.buildService(ExecuteService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Runs the work posted to the main looper, which the service needs before the task can
        // move on.
        shadowOf(Looper.getMainLooper()).idle();
        // One 10-second deadline covers both the wait for the end of the task and the wait for the
        // log.
        final long end = System.currentTimeMillis() + 10000;
        while (!t.isFinished() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(t.isFinished());
        // the loop logs an action just after the task has moved past it
        final File file = new File(app.getFilesDir(), RunLog.FILE_NAME);
        // The task can be finished before its last line is written, so the wait is on the line
        // count, not on isFinished.
        logged += actions.length;
        while ((!file.exists() || Files.readAllLines(file.toPath()).size() < logged) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        final List<String> log = Files.readAllLines(file.toPath());
        final String[] status = new String[log.size()];
        for (int i = 0; i < status.length; i++)
            status[i] = log.get(i).substring(log.get(i).lastIndexOf(' ') + 1);
        return status;
    }

    @Test
    public void settingsScreensStartTheirActivities() throws Exception {
        run(act(206), act(251));
        // Started activities come out in the order the actions ran, so the first one belongs to
        // act(206) and the second to act(251).
        final Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.BatteryInfo"), battery.getComponent());
        // The activities are started from the service, which is not an activity, so a new task
        // flag is needed.
        assertTrue((battery.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void settingsScreenWithoutActivityFails() throws Exception {
        // Makes the shadow refuse intents that no activity resolves, so act(222) can only log Err.
        shadowOf(app).checkActivities(true);
        assertEquals("Err", run(act(222))[0]);
    }

    @Test
    public void brightnessLevelFromVariableIsHeldInRange() throws Exception {
        final Param level = act(810);
        // The first int argument reads %lev, which the action before it sets to 300, and the
        // stored brightness of 255 shows that the value was held at the top of the range.
        level.getIntArg(0).setVariable("%lev");
        assertEquals("OK", run(act(547, "%lev", "300"), level)[1]);
        assertEquals(255, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void autoBrightnessAndRotationSwitchTheirSettings() throws Exception {
        // Each setting is checked both ways: true gives 1 and false gives 0 in the first run, and
        // the second run swaps them.
        run(act(808, true), act(822, false));
        assertEquals(1, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(0, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION));
        run(act(808, false), act(822, true));
        assertEquals(0, Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(1, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void screenTimeoutFromSecondsMinutesHours() throws Exception {
        // 30 seconds plus 2 minutes plus 1 hour is 3750 seconds, stored as 3,750,000 milliseconds.
        run(act(812, 30, 2, 1));
        assertEquals((30 + 2 * 60 + 3600) * 1000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void stayOnTakesThePlugBits() throws Exception {
        run(act(820, 3));
        assertEquals(3, Settings.Global.getInt(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN));
    }

    @Test
    public void carAndNightModeGoThroughUiModeManager() throws Exception {
        final UiModeManager ui = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        // Car mode is turned on with the go-car-home flag and night mode is set to yes, and the
        // shadow keeps the last flags passed.
        run(act(988, true, true), act(989, UiModeManager.MODE_NIGHT_YES));
        assertEquals(Configuration.UI_MODE_TYPE_CAR, ui.getCurrentModeType());
        assertEquals(UiModeManager.ENABLE_CAR_MODE_GO_CAR_HOME, shadowOf(ui).getLastFlags());
        assertEquals(UiModeManager.MODE_NIGHT_YES, ui.getNightMode());
        run(act(988, false, false));
        assertEquals(Configuration.UI_MODE_TYPE_NORMAL, ui.getCurrentModeType());
    }

    @Test
    public void keyguardOffThenOn() throws Exception {
        run(act(150, false));
        assertFalse(Keyguard.isEnabled());
        run(act(150, true));
        assertTrue(Keyguard.isEnabled());
    }

    @Test
    public void systemLockNeedsDeviceAdmin() throws Exception {
        // With no active admin the lock action fails; once MyDeviceAdminReceiver is active, the
        // same action logs OK as the second line of the log.
        assertEquals("Err", run(act(16))[0]);
        final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyDeviceAdminReceiver.class));
        assertEquals("OK", run(act(16))[1]);
    }

    @Test
    public void pokeDisplayWakesTheScreen() throws Exception {
        run(act(806));
        // The action has to take a wake lock and hold it once for the screen to be woken.
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertEquals(1, shadowOf(lock).getTimesHeld());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wallpaperFromMissingImageFails() throws Exception {
        // The file is never written in the fresh temporary folder, so the image cannot be read.
        assertEquals("Err", run(act(109, new File(tmp.getRoot(), "none.png").getPath()))[0]);
    }

    @Test
    public void statusBarExpandsAndCollapses() throws Exception {
        assertEquals("OK OK", String.join(" ", run(act(512, 0), act(512, 1))));
    }

    @Test
    public void lockShowsItsSceneAndTaskWaits() throws Exception {
        // The lock task waits on its scene and does not end by itself, so it is started here and
        // not through run.
        final ProfileTask t = SceneManager.newTempTask();
        t.getParams().add(act(15, "Locked", "1234"));
        Actions.end(service);
        ExecuteService.startTask(app, t, 0, -1, null, null, null);
        service = Robolectric.buildService(ExecuteService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        final long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds, running the main looper each time, until the "Lock" window
        // exists and its scene is visible.
        while ((SceneWindow.get("Lock") == null || !SceneWindow.get("Lock").getScene().isVisible()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(SceneWindow.get("Lock").getScene().isVisible());
        // A short pause shows that the task is still parked on the scene, not merely slow to end.
        Thread.sleep(100);
        assertFalse("parked", t.isFinished());
        // Closes the window so that a later test does not find a "Lock" window left over by this
        // one.
        SceneWindow.get("Lock").close(true);
    }
}
