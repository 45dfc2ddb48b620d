/*
 * Runs tasks through ExecuteService under Robolectric and checks what input and misc actions leave
 * behind: broadcasts, started activities and services, the clipboard, the time zone, reboot
 * reasons, secure settings, local variables, the run log, and the speech and location engines.
 * start builds a temporary task from the given actions, lets ExecuteService record a start intent
 * and builds the service from that intent. run adds waitEnd, which polls until the task reports it
 * has finished. The service lives in a field, so each new start and the @After step end the one
 * before. Tests whose actions wait on outside events use start alone and fire the speech, location
 * or recognizer callbacks themselves while the task's thread is blocked.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static net.ixletro.android.tasker.Actions.act;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Input (55) and misc (70) actions run in tasks started as the program starts them.
@RunWith(RobolectricTestRunner.class)
public class InputMiscActionsTest {

    /**
     * Every system service and shadow queried below comes from this application, so what an action
     * does to it is visible to the asserts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ExecuteService> service;

    @After
    public void stopService() throws InterruptedException {
        // Gets whatever service the last start of this test left in the field.
        Actions.end(service);
    }

    /**
     * Only starts the task and idles the main looper once; it does not wait for the task to
     * finish. That lets the callback tests inspect a task that is still blocked.
     */
    private ProfileTask start(Param... actions) throws InterruptedException {
        final ProfileTask t = SceneManager.newTempTask();
        t.setName("T");
        // Actions keep the order given here, which is the order in which they run and in which
        // their run log lines appear.
        t.getParams().addAll(Arrays.asList(actions));
        // The service from an earlier start in the same test is ended before a new one is built,
        // so two services never run side by side.
        Actions.end(service);
        ExecuteService.startTask(app, t, 0, -1, null, null, null);
        // startTask does not run the service here; it only records a start request, and the intent
        // taken from it carries the task to the service built next.
        final Intent intent = shadowOf(app).getNextStartedService();
        // create then startCommand with flags 0 and start id 1 delivers that intent as the system
        // would on a first start.
        service = Robolectric.buildService(ExecuteService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return t;
    }

    /**
     * For tasks that need no outside callback to complete.
     */
    private ProfileTask run(Param... actions) throws InterruptedException {
        return waitEnd(start(actions));
    }

    private ProfileTask waitEnd(ProfileTask t) throws InterruptedException {
        // Polls every 10 ms for at most 10 seconds; a task still running then fails the assertion
        // instead of being returned.
        final long end = System.currentTimeMillis() + 10000;
        while (!t.isFinished() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(t.isFinished());
        return t;
    }

    private List<String> runLog() throws Exception {
        // The run log holds one line per action, in run order, ending with the action's code and
        // OK or Err; tests index it by action position.
        return Files.readAllLines(new File(app.getFilesDir(), RunLog.FILE_NAME).toPath());
    }

    private Intent nextActivity() {
        // Starts posted to the main looper are only recorded once it has idled.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void closeSystemDialogsBroadcasts() throws Exception {
        // The one action here takes no arguments; its only expected effect is the
        // close-system-dialogs broadcast.
        run(act(513));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
            .anyMatch(i -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction())));
    }

    @Test
    public void keysDpadAndTypeGoThroughRootAndFailWithoutIt() throws Exception {
        // Three actions that need root; with stop-on-error off, each failure is logged and the
        // task goes on.
        final Param[] input = {act(703, 0), act(701, 4, 2), act(702, "hi there", 1)};
        for (Param p : input)
            p.setStopOnError(false);
        // Worked trace: the three root actions log Err at positions 0 to 2, the 547 action sets
        // %after at position 3, and the last 703 action keeps the default stop-on-error. Its Err
        // at position 4 therefore ends the task before %end is set.
        final ProfileTask t = run(input[0], input[1], input[2], act(547, "%after", "1"), act(703, 5), act(547, "%end", "1"));
        final List<String> log = runLog();
        // The leading space keeps the match on the status word, not on part of an argument.
        for (int i = 0; i < 3; i++)
            assertTrue(log.get(i), log.get(i).contains(" Err"));
        assertEquals("1", t.getLocalVars().getString("%after"));
        assertTrue(log.get(4), log.get(4).endsWith("703 Err"));
        assertNull(t.getLocalVars().getString("%end"));
    }

    @Test
    public void voiceCommandAndSearchStartActivities() throws Exception {
        // %query holds weather when the search runs, so the search text %query today expands to
        // weather today.
        run(act(547, "%query", "weather"), act(904), act(100, "%query today"));
        // the latest activity comes first
        final Intent search = nextActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("weather today", search.getStringExtra(SearchManager.QUERY));
        assertEquals(Intent.ACTION_VOICE_COMMAND, nextActivity().getAction());
    }

    @Test
    public void sendIntentToActivityBroadcastAndService() throws Exception {
        // The last argument decides the target, as the asserts show: 1 is started as an activity,
        // 0 is broadcast and 2 is started as a service. Extras are given as name:value, with
        // variables expanded, so k:%val arrives as k = 42.
        run(act(547, "%val", "42"),
            act(877, "my.ACT", 3, "", "http://x/y", "k:%val", "n:2", "", "", 1),
            act(877, "my.CAST", 0, "text/plain", "", "a:b", "", "org.pkg", "", 0),
            act(877, "my.SVC", 0, "", "", "", "", "org.pkg", "org.pkg.Svc", 2));
        final Intent activity = nextActivity();
        assertEquals("my.ACT", activity.getAction());
        assertTrue(activity.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://x/y", activity.getDataString());
        assertEquals("42", activity.getStringExtra("k"));
        assertEquals("2", activity.getStringExtra("n"));
        // Other broadcasts can be recorded too, so the one wanted is picked out by its action.
        final Intent cast = shadowOf(app).getBroadcastIntents().stream()
            .filter(i -> "my.CAST".equals(i.getAction())).findFirst().get();
        assertEquals("text/plain", cast.getType());
        assertEquals("org.pkg", cast.getPackage());
        assertEquals("b", cast.getStringExtra("a"));
        // The task's own service intent was already taken in start, so the next recorded service
        // is the one the action sent.
        final Intent svc = shadowOf(app).getNextStartedService();
        assertEquals("my.SVC", svc.getAction());
        assertEquals("org.pkg.Svc", svc.getComponent().getClassName());
    }

    @Test
    public void setClipboardReplacesOrAppends() throws Exception {
        // false replaces the clip and true appends to it: one, then one plus " two", gives one
        // two.
        run(act(547, "%word", "one"), act(105, "%word", false), act(105, " two", true));
        final ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("one two", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void setTimezone() throws Exception {
        run(act(440, "Asia/Tokyo"));
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }

    @Test
    public void rebootGivesModeToPowerManager() throws Exception {
        // Reasons are recorded in call order: mode 1 arrives as recovery and mode 0 as null.
        run(act(59, 1), act(59, 0));
        final PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        assertEquals(Arrays.asList("recovery", null), shadowOf(pm).getRebootReasons());
    }

    @Test
    public void inputMethodPickerOpensAndCpuSettingsGoThroughRoot() throws Exception {
        // cpu 99 has no cpufreq folder on any machine: su (or its absence) refuses the write
        run(act(804), act(915, 99, "performance", 0, 0));
        Thread.sleep(200);
        final List<String> log = runLog();
        // The picker succeeds without root; the cpu action that follows fails, as its comment
        // explains.
        assertTrue(log.get(0), log.get(0).endsWith("804 OK"));
        assertTrue(log.get(1), log.get(1).endsWith("915 Err"));
    }

    @Test
    public void gpsStatusWritesLocationProviders() throws Exception {
        // true switches gps on, and the action writes that to the allowed-providers secure setting
        // read back here.
        run(act(332, true));
        assertTrue(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps"));
    }

    /**
     * The first argument picks what is stored: 0 the folder, 2 the name, 3 the size, 4 the MIME
     * type and 1 the modified time.
     */
    @Test
    public void fileTestsStoreDirNameSizeTypeAndFailOnMissingFile() throws Exception {
        final File f = new File(app.getCacheDir(), "note.txt");
        Files.write(f.toPath(), "hello".getBytes());
        final String p = f.getPath();
        final ProfileTask t = run(act(115, 0, p, "%dir"), act(115, 2, p, "%name"), act(115, 3, p, "%size"),
            act(115, 4, p, "%type"), act(115, 1, p, "%mod"));
        assertEquals(f.getParent(), t.getLocalVars().getString("%dir"));
        assertEquals("note.txt", t.getLocalVars().getString("%name"));
        // hello is 5 bytes long.
        assertEquals("5", t.getLocalVars().getString("%size"));
        assertEquals("text/plain", t.getLocalVars().getString("%type"));
        // The modified time is stored in whole seconds, so the file's millisecond timestamp is
        // divided by 1000.
        assertEquals(String.valueOf(f.lastModified() / 1000), t.getLocalVars().getString("%mod"));
        // The missing file fails the first action, and the default stop-on-error ends the task
        // before %after is set.
        final ProfileTask missing = run(act(115, 2, p + ".no", "%name"), act(547, "%after", "1"));
        assertNull(missing.getLocalVars().getString("%after"));
    }

    // the engine the service holds, once it has been created; it then reports that it is ready
    private ShadowTextToSpeech ttsCreated() throws InterruptedException {
        // The service creates its engine on its own thread, so the field is polled for up to 5
        // seconds.
        final long end = System.currentTimeMillis() + 5000;
        while (service.get().tts == null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        final ShadowTextToSpeech tts = shadowOf(service.get().tts);
        // The shadow engine never finishes initialising by itself, so success is reported by hand
        // before any speech is checked.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void sayWaitsUntilTheSpeechHasEnded() throws Exception {
        // Started, not run, because the task stays blocked until the utterance is reported done.
        final ProfileTask t = start(act(547, "%word", "hello"), act(559, "%word now", "default:default", 3, 5, 10, false),
            act(547, "%after", "1"));
        final ShadowTextToSpeech tts = ttsCreated();
        assertEquals("hello now", tts.getLastSpokenText());
        // Stream 3 is the third argument of the say action, passed on in the engine's params.
        assertEquals(3, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        // 300 ms with %after still unset shows the task is waiting on the speech, not merely slow.
        Thread.sleep(300);
        assertNull(t.getLocalVars().getString("%after"));
        // say is the utterance id the action waits for; reporting it done releases the task.
        tts.getUtteranceProgressListener().onDone("say");
        waitEnd(t);
        assertEquals("1", t.getLocalVars().getString("%after"));
    }

    @Test
    public void sayToFileGoesOnAtOnceAndShutUpStopsSpeech() throws Exception {
        final File out = new File(app.getCacheDir(), "say.wav");
        // The file output lets the task finish with no done callback, which is why waitEnd comes
        // before the engine is even looked at.
        final ProfileTask t = start(act(699, "words", "", out.getPath(), 5, 5, true), act(697));
        waitEnd(t);
        // The service still holds the engine after the task has ended, so its shadow shows both
        // the file synthesis and the stop call from the second action.
        final ShadowTextToSpeech tts = ttsCreated();
        assertTrue(tts.isStopped());
        assertEquals("words", tts.getLastSynthesizeToFileText());
        assertEquals(out, tts.getLastSynthesizeToFile());
    }

    @Test
    public void getFixWaitsForALocationAndStopFixEndsTracking() throws Exception {
        final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The permission and an enabled GPS provider must be in place before the task starts, or
        // no listener is registered.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final ProfileTask t = start(act(902, 0, 30, false, false), act(547, "%after", "1"),
            act(902, 0, 30, true, true), act(901, 0));
        final long end = System.currentTimeMillis() + 5000;
        // The listener is registered from the service's thread; waiting for it guarantees the
        // simulated fix has someone to receive it.
        while (service.get().fixListener == null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // The extra 200 ms with %after still unset shows the first fix action is really waiting.
        Thread.sleep(200);
        assertNull(t.getLocalVars().getString("%after"));
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        // The fix is stamped now, so it counts as current when the action judges it.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The location is handed to the listener through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        waitEnd(t);
        assertEquals("1", t.getLocalVars().getString("%after"));
        // The last action ends tracking, which clears the listener field.
        assertNull(service.get().fixListener);
    }

    @Test
    public void getVoiceWaitsForTheBestMatch() throws Exception {
        // The second action copies %VOICE into %heard, so %heard shows what the voice action
        // stored.
        final ProfileTask t = start(act(903, "Say it", 1, 3, 30), act(547, "%heard", "%VOICE"));
        final long end = System.currentTimeMillis() + 5000;
        // The recognizer is created from work posted to the main looper, so each poll also idles
        // it.
        while (ShadowSpeechRecognizer.getLatestSpeechRecognizer() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        final Intent asked = recognizer.getLastRecognizerIntent();
        assertEquals("Say it", asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH, asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals(3, asked.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        // After 200 ms %heard is still unset, showing the task waits for recognition results.
        Thread.sleep(200);
        assertNull(t.getLocalVars().getString("%heard"));
        final Bundle results = new Bundle();
        // Results come in best-first order, so lights on, the first, is the one stored.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("lights on", "light son")));
        recognizer.triggerOnResults(results);
        waitEnd(t);
        assertEquals("lights on", t.getLocalVars().getString("%heard"));
    }
}
