/*
 * Runs audio and media actions through the same service start the program uses, then checks their
 * effects on Robolectric's shadowed audio manager, system settings, media player, recorder, media
 * scanner and camera. Each test builds Param actions with Actions.act and hands them to run().
 * run() puts them in a temporary task, starts ExecuteService for it, waits for the task to finish
 * and returns the run log lines. The log's last lines end in the task name, the action's position
 * from zero, its code and OK or Err. ExecuteService.player, playingDir and playList are static and
 * outlive a test, so stop() clears them after each one.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static net.ixletro.android.tasker.Actions.act;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Audio (category 20) and media (category 65) actions in tasks started as the program starts them.
@RunWith(RobolectricTestRunner.class)
public class AudioMediaActionsTest {

    /**
     * The files dir of this application holds both the run log that runLog() reads and the audio
     * files that audio() writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Controller of the service built by the last run(); each run() and stop() hand it to
     * Actions.end before anything else happens.
     */
    private ServiceController<ExecuteService> service;

    @After
    public void stop() throws InterruptedException {
        Actions.end(service);
        if (ExecuteService.player != null)
            ExecuteService.player.release();
        // The static player is released and then nulled, so a later test that asserts no player is
        // left does not see this test's player.
        ExecuteService.player = null;
        ExecuteService.playingDir = null;
    }

    // runs the actions as one task to its end and gives the run log
    private List<String> run(Param... actions) throws Exception {
        // Line count before this run, so the wait below knows when this run's lines have arrived:
        // with 3 lines already there and 2 actions it waits for 5.
        final int before = runLog().size();
        // Actions are appended in argument order, so their positions are 0, 1, …; those positions
        // and the name "T" are what the log assertions match.
        final ProfileTask t = SceneManager.newTempTask();
        t.setName("T");
        for (Param p : actions)
            t.getParams().add(p);
        // Ending the previous service first leaves this task's start as the next started service
        // picked up below.
        Actions.end(service);
        ExecuteService.startTask(app, t, 0, -1, null, null, null);
        final Intent intent = shadowOf(app).getNextStartedService();
        // The service is built from the very intent startTask sent, then created and given one
        // start command with flags 0 and start id 1, as the system would do.
        service = Robolectric.buildService(ExecuteService.class, intent).create().startCommand(0, 1);
        // Work posted to the main looper during the start runs only when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        // A single 10 second deadline covers both waits; if it passes, the assertion fails instead
        // of the test hanging.
        final long end = System.currentTimeMillis() + 10000;
        while (!t.isFinished() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(t.isFinished());
        // the run log is written after the actions
        while (runLog().size() < before + actions.length && System.currentTimeMillis() < end)
            Thread.sleep(10);
        return runLog();
    }

    private List<String> runLog() throws Exception {
        final File f = new File(app.getFilesDir(), RunLog.FILE_NAME);
        // A missing log counts as empty, so on the first run `before` is 0.
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
    }

    private File audio(File dir, String name) throws Exception {
        final File f = new File(dir, name);
        // One byte is enough for the file to exist. The shadow player can open a path only if
        // media info is registered for it; here that is 60000 ms long with no preparation delay.
        Files.write(f.toPath(), new byte[] {1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return f;
    }

    @Test
    public void volumeActionsSetTheirStreamsWithinTheMaximum() throws Exception {
        // The alarm stream is given max + 50, and the assertion shows the action keeps it at max.
        final int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        final Param music = act(307);
        // The first int argument of 307 is bound to %lvl, which 547 earlier in the same task sets
        // to "2", so the music stream ends at 2.
        music.getIntArg(0).setVariable("%lvl");
        run(act(547, "%lvl", "2"), music, act(303, max + 50), act(304, 1));
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void micMuteSpeakerphoneAndSilentMode() throws Exception {
        // The second run turns the microphone mute back off; the asserts show 310 with 1 gives
        // vibrate and 310 with 2 gives silent.
        run(act(301, true), act(254, true), act(310, 1));
        assertTrue(am.isMicrophoneMute());
        assertTrue(am.isSpeakerphoneOn());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
        run(act(301, false), act(310, 2));
        assertFalse(am.isMicrophoneMute());
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
    }

    @Test
    public void switchesInSystemSettings() throws Exception {
        // True arguments leave their system setting at 1 and false ones at 0.
        run(act(177, true), act(259, true), act(256, false), act(136, false));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "notification_light_pulse"));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED));
    }

    @Test
    public void ringtoneSetsTheDefaultOfItsType() throws Exception {
        // Type argument 2 writes the alarm default, as the lookup with TYPE_ALARM shows.
        run(act(457, 2, "content://media/internal/audio/media/7"));
        assertEquals("content://media/internal/audio/media/7",
            RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString());
    }

    @Test
    public void musicPlaySeeksAndStops() throws Exception {
        final File f = audio(app.getFilesDir(), "song.mp3");
        // 445 plays from position 0 with looping on, and 451 with 10 leaves a 10000 ms seek
        // pending.
        run(act(445, f.getPath(), 0, true), act(451, 10));
        assertTrue(ExecuteService.player.isPlaying());
        assertTrue(ExecuteService.player.isLooping());
        // the player's seeks stay pending under Robolectric
        assertEquals(10000, shadowOf(ExecuteService.player).getPendingSeek());
        // After 453 with 25, no seek is pending any more.
        run(act(453, 25));
        assertEquals(0, shadowOf(ExecuteService.player).getPendingSeek());
        // 449 clears the player, so the 451 after it in the same task, at position 1, has no
        // player and logs Err.
        final List<String> log = run(act(449, false), act(451, 5));
        assertNull(ExecuteService.player);
        assertTrue(log.get(log.size() - 1).endsWith("T 1 451 Err"));
    }

    @Test
    public void musicPlayFailsOnAMissingFile() throws Exception {
        // The path neither exists nor has media info, so the only action fails and no player is
        // left behind.
        final List<String> log = run(act(445, new File(app.getFilesDir(), "none.mp3").getPath()));
        assertTrue(log.get(log.size() - 1).endsWith("T 0 445 Err"));
        assertNull(ExecuteService.player);
    }

    @Test
    public void musicPlayDirPlaysAudioFilesInOrderAndAnErrorEndsAFile() throws Exception {
        final File dir = new File(app.getFilesDir(), "music");
        new File(dir, "sub").mkdirs();
        // b.ogg sits at the top, a.mp3 in a subfolder and notes.txt alongside them as a file with
        // no audio extension.
        audio(dir, "b.ogg");
        audio(new File(dir, "sub"), "a.mp3");
        Files.write(new File(dir, "notes.txt").toPath(), new byte[] {1});
        run(act(447, dir.getPath(), true, true, false));
        assertEquals(dir, ExecuteService.playingDir);
        // Two entries: the subfolder's file is included, the text file is not, and b.ogg comes
        // first.
        assertEquals(2, ExecuteService.playList.length);
        assertEquals("b.ogg", ExecuteService.playList[0].getName());
        assertTrue(ExecuteService.player.isPlaying());
        // the end of one file starts the next; after the last the player goes
        shadowOf(ExecuteService.player).invokeCompletionListener();
        // playIndex now equals playList.length, 2, so the file playing is the last and its end
        // removes the player.
        assertEquals(2, ExecuteService.playIndex);
        // a player error is logged and ends the file as its end would
        shadowOf(ExecuteService.player).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(ExecuteService.player);
    }

    // Grab Media Button registers this app's receiver with the audio service, by the pending intent Android sends the buttons to
    @Test
    public void grabMediaButtonRegistersTheAppsReceiver() throws Exception {
        // The broadcast intent names this app's media button receiver explicitly; a pending intent
        // must match it to be found below.
        final Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, ReceiverStaticMediaButton.class));
        // With FLAG_NO_CREATE the lookup returns null unless a matching pending intent exists, so
        // this proves none existed before the action.
        assertNull(PendingIntent.getBroadcast(app, 0, button, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        final List<String> log = run(act(490, 0));
        assertTrue(log.get(log.size() - 1).endsWith("T 0 490 OK"));
        assertNotNull(PendingIntent.getBroadcast(app, 0, button, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        // One receiver in the manifest answers the button intent.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(button, 0).size());
    }

    @Test
    public void mediaControlBroadcastsTheButton() throws Exception {
        // 443 with 3 and false sends broadcasts: two media button intents are counted, and the
        // first carries play/pause.
        run(act(443, 3, false));
        final List<Integer> keys = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction()))
                keys.add(((KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, (int) keys.get(0));
    }

    @Test
    public void mediaControlThroughTheAudioServiceDispatchesTheKey() throws Exception {
        // With true the key goes to AudioManager's media key dispatch instead of a broadcast; 0
        // gives next, sent as two events of which the second is the key-up.
        run(act(443, 0, true));
        final List<KeyEvent> keys = shadowOf(am).getDispatchedMediaKeyEvents();
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).getAction());
    }

    @Test
    public void soundRecordStartsAndStopsOnce() throws Exception {
        final File out = new File(app.getFilesDir(), "rec.3gp");
        // Output path plus four ints start the recorder, which stays in MediaActions.recorder
        // after the task ends.
        List<String> log = run(act(455, out.getPath(), 1, 0, 1, 1));
        assertTrue(log.get(log.size() - 1).endsWith("T 0 455 OK"));
        assertTrue(MediaActions.recorder != null);
        // Two stops in one task: the first, at position 0, succeeds and clears the recorder; the
        // second, at position 1, finds none and logs Err.
        log = run(act(657), act(657));
        assertTrue(log.get(log.size() - 2).endsWith("T 0 657 OK"));
        assertTrue(log.get(log.size() - 1).endsWith("T 1 657 Err"));
        assertNull(MediaActions.recorder);
    }

    @Test
    public void scanCardHandsTheFileToTheMediaScanner() throws Exception {
        final File f = new File(app.getFilesDir(), "pic.jpg");
        // The file is never created; only the path the action hands the scanner is checked.
        run(act(459, f.getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.getPath()));
    }

    @Test
    public void playRingtoneFailsWithoutASound() throws Exception {
        final List<String> log = run(act(192, 1, ""));
        assertTrue(log.get(log.size() - 1).endsWith("T 0 192 Err"));
    }

    @Test
    public void playRingtonePlaysTheGivenSound() throws Exception {
        final android.net.Uri uri = android.net.Uri.parse("content://media/internal/audio/media/9");
        // Media info is registered under the content Uri so the shadow player can open that sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<String> log = run(act(192, 0, uri.toString(), AudioManager.STREAM_NOTIFICATION));
        assertTrue(log.get(log.size() - 1).endsWith("T 0 192 OK"));
    }

    @Test
    public void takePhotoWritesThePictureOrFailsWithoutACamera() throws Exception {
        final File f = new File(app.getFilesDir(), "shot.jpg");
        // With no camera info registered the action fails.
        List<String> log = run(act(101, 0, f.getPath()));
        assertTrue(log.get(log.size() - 1).endsWith("T 0 101 Err"));
        final android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera under id 0, which the second run's arguments use.
        ShadowCamera.addCameraInfo(0, info);
        log = run(act(101, 0, f.getPath(), 0, true));
        assertTrue(log.get(log.size() - 1).endsWith("T 0 101 OK"));
        // The picture is written to the path and that path is handed to the media scanner.
        assertTrue(f.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(f.getPath()));
    }
}
