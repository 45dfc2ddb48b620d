/*
 * Dispatches media actions by their code to handlers that play a file or folder, seek, play a
 * ringtone, send media keys, record audio, take a photo, ask for a media scan or take over the
 * media buttons. Playback state shared with ExecuteService (player, playingDir, playList,
 * playIndex) is only changed under ExecuteService.playerLock, and the single recorder under the
 * MediaActions class lock. Stopping playback (449) and stopping a recording (657) only work on the
 * objects that the start actions left in those shared fields. Handlers return ActionResult(-1)
 * when their steps went through and -3 when input is missing or nothing is there to act on. Any
 * IOException or RuntimeException they throw is logged in run and also becomes -3.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the actions of category 65 for ExecuteService.executeAction.
 */
final class MediaActions
{
    // Android Media Control's commands, by choice
    private static final int [] MEDIA_KEYS = { KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP,
        KeyEvent.KEYCODE_MEDIA_PLAY };
    /**
     * isAudio matches these against the lowercased end of a file name, so "Track.FLAC" becomes
     * "track.flac" and counts.
     */
    private static final String [] AUDIO_TYPES = { ".mp3", ".ogg", ".wav", ".m4a", ".aac", ".flac", ".amr", ".3gp", ".mid", ".opus" };

    /**
     * The running recording; record sets it only after start succeeds and refuses to begin another
     * while it is set, and 657 clears it.
     */
    static MediaRecorder recorder = null;

    private MediaActions()
    {
    }

    /**
     * Reads the code once so the catch below can log it; every handler's exception is caught only
     * here.
     */
    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        final int code = action.getCode();
        try
        {
            switch (code)
            {
            case 445:
                return playFile(service, action, vars);
            case 447:
                return playDir(service, action, vars);
            case 449:
                // Releases the player and drops the folder list under the lock, so this can't
                // interleave with playFile or playDir swapping in a new player.
                synchronized (ExecuteService.playerLock)
                {
                    if (ExecuteService.player != null)
                    {
                        ExecuteService.player.release();
                        ExecuteService.player = null;
                    }
                    ExecuteService.playingDir = null;
                    ExecuteService.playList = null;
                }
                Variables.updateTaskerPlaying(service, true);
                return new ActionResult(-1);
            case 451: case 453:
                // 451 seeks forward and 453 back, by arg 0 seconds (default 5), clamped to the
                // track; at 3000 ms going back 5 s gives -2000, which becomes 0.
                synchronized (ExecuteService.playerLock)
                {
                    final MediaPlayer mp = ExecuteService.player;
                    // Nothing playing means nothing to seek, so the action fails.
                    if (mp == null)
                        return new ActionResult(-3);
                    final int by = 1000 * ExecuteService.intArg(service, action, 0, vars, 5);
                    mp.seekTo(Math.max(0, Math.min(mp.getDuration(), mp.getCurrentPosition() + (code == 451 ? by : -by))));
                }
                return new ActionResult(-1);
            case 192:
                return playRingtone(service, action, vars);
            case 443:
                return mediaKey(service, action, vars);
            case 455:
                return record(service, action, vars);
            case 657:
                synchronized (MediaActions.class)
                {
                    // No recording was started, or it was already stopped.
                    if (recorder == null)
                        return new ActionResult(-3);
                    try
                    {
                        recorder.stop();
                    }
                    finally
                    {
                        recorder.release();
                        recorder = null;
                    }
                }
                return new ActionResult(-1);
            case 101:
                return takePhoto(service, action, vars);
            case 459:
                final String path = AppUtils.resolvePath(textArg(service, action, 0, vars));
                if (path == null)
                    return new ActionResult(-3);
                // No callback is passed, so the result is -1 as soon as the scan is asked for, not
                // when it ends.
                MediaScannerConnection.scanFile(service, new String [] { path }, null, null);
                return new ActionResult(-1);
            case 490:
                // the buttons go to this app's receiver until another app takes them; what the
                // choices of arg 0 (hidden array 10) ask for, nothing in the code says
                ((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).registerMediaButtonEventReceiver(
                    new ComponentName(service, ReceiverStaticMediaButton.class));
                return new ActionResult(-1);
            default:
                // Codes of other categories land here and fail without side effects.
                Log.warn("E", "action " + code + " can't run here");
                return new ActionResult(-3);
            }
        }
        catch (IOException | RuntimeException e)
        {
            Log.warn("E", "action " + code + ": " + e);
            return new ActionResult(-3);
        }
    }

    // file, start at seconds, loop, stream
    private static ActionResult playFile(ExecuteService service, Param action, Bundle vars) throws IOException
    {
        // The path must name an existing regular file, not a folder.
        final String path = AppUtils.resolvePath(textArg(service, action, 0, vars));
        if (path == null || !new File(path).isFile())
            return new ActionResult(-3);
        synchronized (ExecuteService.playerLock)
        {
            // The old player is released before being replaced; clearing playingDir and playList
            // leaves no folder play behind this single file.
            if (ExecuteService.player != null)
                ExecuteService.player.release();
            ExecuteService.playingDir = null;
            ExecuteService.playList = null;
            final MediaPlayer mp = newPlayer(service);
            ExecuteService.player = mp;
            // Stream type must be set before prepare for MediaPlayer to use it; arg 3 defaults to
            // the music stream.
            mp.setAudioStreamType(ExecuteService.intArg(service, action, 3, vars, AudioManager.STREAM_MUSIC));
            mp.setDataSource(path);
            mp.setLooping(action.getBoolArg(2).getValue());
            mp.prepare();
            // Seeking needs a prepared player; arg 1 is seconds, so 90 becomes 90000 ms.
            mp.seekTo(1000 * ExecuteService.intArg(service, action, 1, vars, 0));
            mp.start();
        }
        // Only the file's name is reported, so "/music/a/b.mp3" gives "b.mp3".
        Variables.setReportTitle(service, new File(path).getName(), true);
        return new ActionResult(-1);
    }

    // folder, with subfolders, audio files only, random order
    private static ActionResult playDir(ExecuteService service, Param action, Bundle vars)
    {
        final String path = AppUtils.resolvePath(textArg(service, action, 0, vars));
        final File dir = path == null ? null : new File(path);
        if (dir == null || !dir.isDirectory())
            return new ActionResult(-3);
        final List files = new ArrayList();
        // Arg 1 turns on subfolders and arg 2 limits the list to audio files.
        collect(dir, action.getBoolArg(1).getValue(), action.getBoolArg(2).getValue(), files);
        // Arg 3 shuffles; otherwise File ordering sorts the list by full path.
        if (action.getBoolArg(3).getValue())
            Collections.shuffle(files);
        else
            Collections.sort(files);
        synchronized (ExecuteService.playerLock)
        {
            if (ExecuteService.player != null)
                ExecuteService.player.release();
            ExecuteService.player = newPlayer(service);
            ExecuteService.playingDir = dir;
            ExecuteService.playList = (File []) files.toArray(new File [0]);
            // Starting the new list from its first entry, playNextInDir is called while the lock
            // is still held.
            ExecuteService.playIndex = 0;
            service.playNextInDir();
            // playNextInDir leaves the player null when it could not start anything, which is
            // reported as failure.
            return new ActionResult(ExecuteService.player == null ? -3 : -1);
        }
    }

    private static void collect(File dir, boolean subDirs, boolean audioOnly, List into)
    {
        // listFiles gives null for a folder it can't read, which is skipped rather than failing
        // the whole scan.
        final File [] files = dir.listFiles();
        if (files == null)
            return;
        for (File f: files)
            if (f.isDirectory())
            {
                // Nested folders are only walked when subDirs is set, and then all the way down.
                if (subDirs)
                    collect(f, true, audioOnly, into);
            }
            else if (!audioOnly || isAudio(f.getName()))
                into.add(f);
    }

    private static boolean isAudio(String name)
    {
        // Lowercasing lets upper or mixed case names match the lowercase types.
        final String lower = name.toLowerCase();
        for (String type: AUDIO_TYPES)
            if (lower.endsWith(type))
                return true;
        return false;
    }

    private static MediaPlayer newPlayer(ExecuteService service)
    {
        // Both listeners are added to every player, so single files and folder lists share
        // completion and error handling.
        final MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(new MusicCompletionListener(service));
        mp.setOnErrorListener(new MediaErrorListener(service));
        return mp;
    }

    // type, sound (the type's default when unset), stream
    private static ActionResult playRingtone(Context context, Param action, Bundle vars)
    {
        // An empty arg 1 means the default sound of the type in arg 0; with no default set the URI
        // is null and the action fails.
        final String sound = textArg(context, action, 1, vars);
        final Uri uri = sound.length() == 0
            ? RingtoneManager.getActualDefaultRingtoneUri(context, AudioActions.ringtoneType(ExecuteService.intArg(context, action, 0, vars, 0)))
            : Uri.parse(sound);
        final Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(context, uri);
        if (ringtone == null)
            return new ActionResult(-3);
        // Arg 2 picks the stream, the alarm stream by default.
        ringtone.setStreamType(ExecuteService.intArg(context, action, 2, vars, AudioManager.STREAM_ALARM));
        ringtone.play();
        return new ActionResult(-1);
    }

    // command; true: through the audio service, false: as a media button broadcast
    private static ActionResult mediaKey(Context context, Param action, Bundle vars)
    {
        // Arg 0 indexes MEDIA_KEYS, so 3 sends play/pause; anything outside 0 to 5 fails.
        final int choice = ExecuteService.intArg(context, action, 0, vars, 0);
        if (choice < 0 || choice >= MEDIA_KEYS.length)
            return new ActionResult(-3);
        final long now = SystemClock.uptimeMillis();
        final KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, MEDIA_KEYS [choice], 0);
        // The up event copies the down event's times and key code, so the pair reads as one press.
        final KeyEvent up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
        if (action.getBoolArg(1).getValue())
        {
            final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.dispatchMediaKeyEvent(down);
            am.dispatchMediaKeyEvent(up);
        }
        else
            for (KeyEvent e: new KeyEvent [] { down, up })
                context.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, e), null);
        return new ActionResult(-1);
    }

    // file, source, sampling rate, format, encoder
    private static ActionResult record(Context context, Param action, Bundle vars) throws IOException
    {
        final String path = AppUtils.resolvePath(textArg(context, action, 0, vars));
        if (path == null)
            return new ActionResult(-3);
        synchronized (MediaActions.class)
        {
            // A second recording is refused while one is running.
            if (recorder != null)
                return new ActionResult(-3);
            final MediaRecorder r = new MediaRecorder();
            try
            {
                // Source, output format and encoder are set in this order because MediaRecorder
                // rejects them out of sequence.
                r.setAudioSource(ExecuteService.intArg(context, action, 1, vars, MediaRecorder.AudioSource.MIC));
                r.setOutputFormat(ExecuteService.intArg(context, action, 3, vars, MediaRecorder.OutputFormat.THREE_GPP));
                r.setAudioEncoder(ExecuteService.intArg(context, action, 4, vars, MediaRecorder.AudioEncoder.AMR_NB));
                final int rate = ExecuteService.intArg(context, action, 2, vars, 0);
                // A rate of 0 or below leaves the device's default sampling rate.
                if (rate > 0)
                    r.setAudioSamplingRate(rate);
                r.setOutputFile(path);
                r.prepare();
                r.start();
            }
            catch (IOException | RuntimeException e)
            {
                // A failed setup frees the recorder and leaves the field null, so a later record
                // can try again.
                r.release();
                throw e;
            }
            recorder = r;
        }
        return new ActionResult(-1);
    }

    // camera (rear, front), file, -, into the gallery, -, size WxH, scene, white balance and flash modes by index
    private static ActionResult takePhoto(final Context context, Param action, Bundle vars) throws IOException
    {
        final String path = AppUtils.resolvePath(textArg(context, action, 1, vars));
        // Arg 0 equal to 1 asks for the front camera, anything else the rear; -1 means no such
        // camera.
        final int index = CameraFeatures.getCameraIndex(ExecuteService.intArg(context, action, 0, vars, 0) == 1 ? 1 : 0);
        if (path == null || index == -1)
            return new ActionResult(-3);
        final boolean gallery = action.getBoolArg(3).getValue();
        final Camera camera = Camera.open(index);
        try
        {
            final Camera.Parameters params = camera.getParameters();
            final String size = textArg(context, action, 5, vars);
            // "1280x720" splits at 4 into 1280 and 720; an empty size or one starting with 'x'
            // keeps the camera's size, and non-numbers throw and fail the action.
            final int x = size.indexOf('x');
            if (x > 0)
                params.setPictureSize(Integer.parseInt(size.substring(0, x)), Integer.parseInt(size.substring(x + 1)));
            // Each mode is set only when the camera lists it as supported.
            final String scene = mode(ActionSpecs.sceneModes, ExecuteService.intArg(context, action, 6, vars, 0), params.getSupportedSceneModes());
            if (scene != null)
                params.setSceneMode(scene);
            final String balance = mode(ActionSpecs.whiteBalanceModes, ExecuteService.intArg(context, action, 7, vars, 0), params.getSupportedWhiteBalance());
            if (balance != null)
                params.setWhiteBalance(balance);
            final String flash = mode(ActionSpecs.flashModes, ExecuteService.intArg(context, action, 8, vars, 0), params.getSupportedFlashModes());
            if (flash != null)
                params.setFlashMode(flash);
            camera.setParameters(params);
            // takePicture needs a running preview, so a texture that is never shown stands in as
            // its target.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            // The result is -1 once the picture is asked for; the file is written later, in the
            // callback.
            camera.takePicture(null, null, new Camera.PictureCallback()
            {
                @Override
                public void onPictureTaken(byte [] data, Camera cam)
                {
                    try (FileOutputStream out = new FileOutputStream(path))
                    {
                        // With no data an empty file is still created.
                        if (data != null)
                            out.write(data);
                        // The gallery scan only starts after the picture has been written.
                        if (gallery)
                            MediaScannerConnection.scanFile(context, new String [] { path }, null, null);
                    }
                    catch (IOException e)
                    {
                        Log.warn("E", "take photo: " + e);
                    }
                    finally
                    {
                        // On success the camera is released here, once the picture has arrived,
                        // not by takePhoto itself.
                        cam.release();
                    }
                }
            });
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure before the picture is asked for frees the camera before the exception
            // reaches run.
            camera.release();
            throw e;
        }
        return new ActionResult(-1);
    }

    // the mode at the index when the camera supports it
    private static String mode(String [] modes, int index, List supported)
    {
        // Returns null when the index is out of range, the camera gives no list, or the mode isn't
        // listed, and the caller then leaves that setting alone.
        return index >= 0 && index < modes.length && supported != null && supported.contains(modes [index]) ? modes [index] : null;
    }

    private static String textArg(Context context, Param action, int argIndex, Bundle vars)
    {
        final String text = ExecuteService.getArgValue(context, argIndex, action, vars);
        // Returning "" rather than null lets callers use length and indexOf without checks.
        return text == null ? "" : text;
    }
}
