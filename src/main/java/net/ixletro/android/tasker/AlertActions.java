/*
 * Turns category-10 actions into platform calls: toasts, notifications and their cancelling,
 * action scenes, kernel LEDs, the torch and vibration. run switches on the action code and reads
 * each argument through ExecuteService with the task's variables. Success maps to -1 and failure
 * to -3. Notifications are keyed by the hash of their title, so the cancel action and the click
 * broadcast can find one again by its title alone.
 */
package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Runs the actions of category 10 for ExecuteService.executeAction.
 */
final class AlertActions
{
    /**
     * The single channel that every notification from here is posted on.
     */
    static final String CHANNEL = "alerts";

    private AlertActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        // Codes that share a case share a handler, whose boolean becomes -1 or -3; any code not
        // listed is logged and fails.
        switch (action.getCode())
        {
        case 548:
            flash(service, text(service, action, 0, vars), action.getBoolArg(1).getValue());
            return new ActionResult(-1);
        case 523:
        case 525:
        case 538:
        case 536:
            return new ActionResult(notify(service, action, vars) ? -1 : -3);
        case 779:
        {
            final NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            final String title = text(service, action, 0, vars);
            // An empty title cancels every notification of this app. Any other title cancels the
            // one whose id is the title's hash, which is the id notify posted it under.
            if (title.length() == 0)
                nm.cancelAll();
            else
                nm.cancel(title.hashCode());
            return new ActionResult(-1);
        }
        case 550:
        case 551:
        case 552:
        case 941:
            return new ActionResult(service.showActionScene(action, vars) ? -1 : -3);
        case 999:
            // Argument 0 names the light and argument 1 gives its brightness level, 0 when unset.
            return new ActionResult(setLight(text(service, action, 0, vars), ExecuteService.intArg(service, action, 1, vars, 0)) ? -1 : -3);
        case 511:
            return new ActionResult(torch(service, action.getBoolArg(0).getValue()) ? -1 : -3);
        case 61:
            // A single length becomes the pattern [0, n]: no wait, then n ms of vibration. Unset
            // gives 200 ms, which vibrate plays as a one-shot.
            return new ActionResult(vibrate(service, new long [] { 0, ExecuteService.intArg(service, action, 0, vars, 200) }) ? -1 : -3);
        case 62:
        {
            final long [] pattern = parsePattern(text(service, action, 0, vars));
            // A pattern that doesn't parse fails the action without vibrating.
            return new ActionResult(pattern != null && vibrate(service, pattern) ? -1 : -3);
        }
        default:
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return new ActionResult(-3);
        }
    }

    private static String text(Context context, Param action, int argIndex, Bundle vars)
    {
        // getArgValue reads the argument with the task's variables; a null result becomes "", so
        // callers can test length without a null check.
        final String text = ExecuteService.getArgValue(context, argIndex, action, vars);
        return text == null ? "" : text;
    }

    // an int argument, or the number in the variable it names; dflt when unset or not a number
    private static void flash(final Context context, final String text, final boolean longer)
    {
        // The toast is posted to the main thread's looper, so the action may run on any thread; it
        // returns before the toast shows.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, text, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    // title 0, text 1, icon 2, number 3; the kind's own argument 4 (LED colour and rate 5, sound file,
    // vibration pattern), the priority (1 to 5) last; 523's 4 keeps it on
    private static boolean notify(ExecuteService service, Param action, Bundle vars)
    {
        final int code = action.getCode();
        final String title = text(service, action, 0, vars);
        final NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel; creating one that already exists again
        // doesn't reset the user's settings for it.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // The icon argument names a drawable of this app; iconId falls back to the placeholder
        // when it can't.
        final Notification.Builder builder = new Notification.Builder(service, CHANNEL).setContentTitle(title)
            .setContentText(text(service, action, 1, vars)).setSmallIcon(iconId(service, action.getAttribute(2)));
        // a click on it is the notification-clicked event (2000) of this app, by the title
        builder.setContentIntent(PendingIntent.getBroadcast(service, title.hashCode(), new Intent(EventSpecs.getActionName(2000)).setClass(service, ReceiverStaticNotification.class)
            .putExtra("pkg", service.getPackageName()).putExtra("text", title), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A number of 0 or less, unset included, leaves the badge number off.
        final int number = ExecuteService.intArg(service, action, 3, vars, 0);
        if (number > 0)
            builder.setNumber(number);
        final int priority;
        switch (code)
        {
        case 523:
            builder.setOngoing(action.getBoolArg(4).getValue());
            priority = ExecuteService.intArg(service, action, 5, vars, 3);
            break;
        case 525:
            // colour 4 is an index into ActionSpecs' colours; the LED is on and off for the rate (5) each
            builder.setLights(ActionSpecs.getColour(Math.max(0, Math.min(8, ExecuteService.intArg(service, action, 4, vars, 0)))),
                ExecuteService.intArg(service, action, 5, vars, 500), ExecuteService.intArg(service, action, 5, vars, 500));
            // Argument 5 holds the LED rate for this kind, so the priority moves to argument 6.
            priority = ExecuteService.intArg(service, action, 6, vars, 3);
            break;
        case 538:
            priority = ExecuteService.intArg(service, action, 5, vars, 3);
            break;
        default:
        {
            // The default case is 536: its vibration plays as the notification is posted, and a
            // bad pattern is only logged and doesn't fail the action.
            final long [] pattern = parsePattern(text(service, action, 4, vars));
            if (pattern != null)
                vibrate(service, pattern);
            priority = ExecuteService.intArg(service, action, 5, vars, 3);
            break;
        }
        }
        // Priority 1 to 5 maps to -2 to 2, the platform's minimum to maximum; the default 3 gives
        // 0, the default priority. Other values are passed on as they are.
        builder.setPriority(priority - 3);
        // The title's hash is the id, so a later notification with the same title replaces the
        // earlier one.
        nm.notify(title.hashCode(), builder.build());
        if (code == 538)
        {
            // For 538 the notification is already posted, and only the sound decides the result;
            // an empty path plays nothing and succeeds.
            final String path = text(service, action, 4, vars);
            if (path.length() > 0)
                return playSound(path);
        }
        return true;
    }

    private static boolean playSound(String path)
    {
        // Once playback ends, the completion listener releases the player; when setup fails, the
        // catch releases it instead.
        final MediaPlayer player = new MediaPlayer();
        try
        {
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    mp.release();
                }
            });
            // prepare blocks until the file is ready, so a missing or unreadable file fails here
            // and the action reports the failure.
            player.prepare();
            player.start();
            return true;
        }
        catch (IOException | IllegalStateException | IllegalArgumentException e)
        {
            Log.warn("E", "notification sound " + path + ": " + e);
            player.release();
            return false;
        }
    }

    private static int iconId(Context context, Attribute icon)
    {
        // A missing attribute, or one that isn't an icon reference, skips the lookup.
        // getIdentifier gives 0 for a name with no drawable, and both cases fall back to the
        // placeholder.
        final int id = icon == null || !icon.isIconRef() ? 0
            : context.getResources().getIdentifier(icon.getIconName(), "drawable", context.getPackageName());
        return id == 0 ? R.drawable.icon_placeholder : id;
    }

    // "0,200,100,200": wait and vibrate times in ms, alternately
    private static long [] parsePattern(String text)
    {
        // Blank text means no pattern, which callers treat as a failure or skip.
        if (text.trim().length() == 0)
            return null;
        final String [] parts = text.split(",");
        final long [] pattern = new long [parts.length];
        try
        {
            // A single part that isn't a whole number, an empty one included, rejects the whole
            // pattern: "0,200,,200" returns null.
            for (int i = 0; i < parts.length; i++)
                pattern [i] = Long.parseLong(parts [i].trim());
        }
        catch (NumberFormatException e)
        {
            Log.warn("E", "bad vibration pattern " + text);
            return null;
        }
        return pattern;
    }

    private static boolean vibrate(Context context, long [] pattern)
    {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A device without a vibrator fails the action rather than silently doing nothing.
        if (vibrator == null || !vibrator.hasVibrator())
            return false;
        // [0, n] plays as a one-shot of n ms at the default strength. Any other pattern plays once
        // as a waveform, because repeat index -1 means no repeat.
        vibrator.vibrate(pattern.length == 2 && pattern [0] == 0 ? VibrationEffect.createOneShot(pattern [1], VibrationEffect.DEFAULT_AMPLITUDE)
            : VibrationEffect.createWaveform(pattern, -1));
        return true;
    }

    private static boolean torch(Context context, boolean on)
    {
        final CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            // Only the first camera that reports a flash unit is switched; if there is no such
            // camera, or access fails, the result is false.
            for (String id: cm.getCameraIdList())
            {
                final Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash != null && flash.booleanValue())
                {
                    cm.setTorchMode(id, on);
                    return true;
                }
            }
        }
        catch (CameraAccessException | IllegalArgumentException e)
        {
            Log.warn("E", "torch: " + e);
        }
        return false;
    }

    // the kernel's LED class: the light's brightness file, written through root when it isn't writable
    private static boolean setLight(String name, int level)
    {
        // A name of "lcd" with level 100 writes "100" to /sys/class/leds/lcd/brightness.
        final File file = new File(new File("/sys/class/leds", name), "brightness");
        try (FileWriter out = new FileWriter(file))
        {
            out.write(String.valueOf(level));
            return true;
        }
        catch (IOException e)
        {
            Log.warn("E", "set light " + name + ": " + e);
            // su is tried only when the file exists, so a light name that isn't there fails
            // without calling su.
            return file.exists() && AppActions.runRoot("echo " + level + " > " + file.getPath());
        }
    }
}
