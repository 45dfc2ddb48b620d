/*
 * Runs the miscellaneous actions for ExecuteService: run sends the action code to one branch of
 * runMisc, which reads its arguments from the Param with the task's variables applied and reports
 * success or failure. Speech and location lookups finish later, in callbacks. Unless told to
 * continue at once, they add a wait key ("Speech Group" or "Fix Group") to the service, and their
 * callbacks or a timer clear it. The service's tts and fixListener fields hold the one engine and
 * the one location listener in use, and each new request replaces the old one.
 */
package net.ixletro.android.tasker;

import android.app.AlarmManager;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

/**
 * Runs the actions of category 70 for ExecuteService.executeAction.
 */
final class MiscActions
{
    private MiscActions()
    {
    }

    /**
     * Maps success to -1 and failure to -3; an IOException or runtime exception from any branch is
     * logged with the action code and also gives -3, so such an exception never propagates out of
     * run.
     */
    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        try
        {
            return new ActionResult(runMisc(service, action, vars) ? -1 : -3);
        }
        catch (IOException | RuntimeException e)
        {
            Log.warn("E", "action " + action.getCode() + ": " + e);
            return new ActionResult(-3);
        }
    }

    /**
     * Gives argument argIndex with the variables applied, and turns a missing value into the empty
     * string so that callers test length() instead of null.
     */
    private static String text(ExecuteService service, Param action, int argIndex, Bundle vars)
    {
        final String text = ExecuteService.getArgValue(service, argIndex, action, vars);
        return text == null ? "" : text;
    }

    private static boolean runMisc(ExecuteService service, Param action, Bundle vars) throws IOException
    {
        // Each case returns whether the action did its work; a code not listed here is logged and
        // fails.
        switch (action.getCode())
        {
        case 115:
            return test(service, action, vars);
        case 877:
            return sendIntent(service, action, vars);
        case 902:
            return getFix(service, action);
        case 901:
            // Stops a lookup that getFix left running; with none running, stopFix does nothing and
            // the action still succeeds.
            stopFix(service, service.fixListener);
            return true;
        case 915:
        {
            // governor and frequencies of one CPU: root writes them to its cpufreq files
            final String dir = "/sys/devices/system/cpu/cpu" + action.getIntArg(0).getValue() + "/cpufreq/";
            final StringBuilder command = new StringBuilder();
            final String governor = text(service, action, 1, vars);
            if (governor.length() > 0)
                command.append("echo ").append(governor.replaceAll("[^\\w]", "")).append(" > ").append(dir).append("scaling_governor; ");
            // A frequency of 0 or less leaves that file as it is; each write ends in "; " so that
            // all of them run in one su call.
            if (action.getIntArg(2).getValue() > 0)
                command.append("echo ").append(action.getIntArg(2).getValue()).append(" > ").append(dir).append("scaling_min_freq; ");
            if (action.getIntArg(3).getValue() > 0)
                command.append("echo ").append(action.getIntArg(3).getValue()).append(" > ").append(dir).append("scaling_max_freq; ");
            // With nothing to write the action fails; otherwise it reports whatever FileActions.su
            // returns.
            return command.length() > 0 && FileActions.su(command.toString());
        }
        case 332:
            // Writes "+gps" to allow GPS or "-gps" to disallow it among the allowed providers; the
            // result is whether the setting was stored.
            return Settings.Secure.putString(service.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                (action.getBoolArg(0).getValue() ? "+" : "-") + "gps");
        case 59:
        {
            final int mode = action.getIntArg(0).getValue();
            // Mode 3 runs through root; every other mode goes to PowerManager.reboot, mode 0 with
            // a null reason and the rest with the entry of ActionSpecs.rebootModes at that index.
            if (mode == 3)
                return FileActions.su("reboot -p");
            final PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            pm.reboot(mode == 0 ? null : ActionSpecs.rebootModes [mode]);
            return true;
        }
        case 559:
        case 699:
            return say(service, action, vars);
        case 697:
            // Stops any speech from the engine that say left in the service, and succeeds even
            // when there is none.
            if (service.tts != null)
                service.tts.stop();
            return true;
        case 100:
            // NEW_TASK is needed because a Service has no activity task to start the search in.
            service.startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, text(service, action, 0, vars))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        case 105:
        {
            final ClipboardManager cm = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
            String text = text(service, action, 0, vars);
            // With the append flag set and a clip present, the first item's text goes in front, so
            // "ab" on the clipboard and a text of "c" give "abc".
            if (action.getBoolArg(1).getValue() && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0)
                text = cm.getPrimaryClip().getItemAt(0).coerceToText(service) + text;
            // The new clip has no label and replaces the whole primary clip.
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
            return true;
        }
        case 440:
        {
            final String zone = text(service, action, 0, vars);
            // An empty zone fails without AlarmManager being called.
            if (zone.length() == 0)
                return false;
            ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).setTimeZone(zone);
            return true;
        }
        default:
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return false;
        }
    }

    // Say (559) and Say To File (699): text, engine:voice, stream or file, pitch, speed (1 to 10, 5 normal),
    // continue at once; else the task waits on "Speech Group" until the speech has ended
    private static boolean say(final ExecuteService service, final Param action, Bundle vars)
    {
        final String text = text(service, action, 0, vars);
        // Argument 1 is "engine:voice": "x:y" gives engine x and voice y, and "x" alone gives only
        // an engine; an empty engine or "default" in either part leaves the system's choice.
        final String [] engineVoice = text(service, action, 1, vars).split(":");
        final boolean toFile = action.getCode() == 699;
        final File file = toFile ? FileActions.file(service, action, 2, vars) : null;
        // Empty text fails, and so does Say To File when argument 2 gives no file.
        if (text.length() == 0 || toFile && file == null)
            return false;
        final Bundle params = new Bundle();
        // Only spoken output takes the audio stream from argument 2; for a file that argument is
        // the path.
        if (!toFile)
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, action.getIntArg(2).getValue());
        // Dividing by 5 makes 5 into 1.0 (normal), 10 into 2.0 and 1 into 0.2; a value of 0 gives
        // 0, and onInit then leaves the engine's default.
        final float pitch = action.getIntArg(3).getValue() / 5f;
        final float speed = action.getIntArg(4).getValue() / 5f;
        final String voice = engineVoice.length > 1 && !engineVoice [1].equals("default") ? engineVoice [1] : null;
        // The key is added before the engine is created, so every clearWait in the callbacks comes
        // after it.
        if (!action.getBoolArg(5).getValue())
            service.waitKeys.add("Speech Group");
        // Only one engine is kept: the earlier one is shut down, which ends any speech it was
        // still giving.
        if (service.tts != null)
            service.tts.shutdown();
        // The one-element array lets the listener reach the engine that is built in the same
        // expression that passes the listener in; onInit tests for null in case it runs before
        // that assignment.
        final TextToSpeech [] tts = new TextToSpeech [1];
        tts [0] = service.tts = new TextToSpeech(service, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                final TextToSpeech t = tts [0];
                // Without a working engine the wait is cleared, so the task does not stay blocked
                // on Speech Group.
                if (t == null || status != TextToSpeech.SUCCESS)
                {
                    Log.warn("E", "say: no speech engine");
                    service.clearWait("Speech Group");
                    return;
                }
                if (pitch > 0)
                    t.setPitch(pitch);
                if (speed > 0)
                    t.setSpeechRate(speed);
                // Voice names are compared exactly; with no match the engine keeps its default
                // voice.
                if (voice != null && t.getVoices() != null)
                    for (Voice v : t.getVoices())
                        if (v.getName().equals(voice))
                            t.setVoice(v);
                // Both finishing and failing end the wait; a start needs no action.
                t.setOnUtteranceProgressListener(new UtteranceProgressListener()
                {
                    @Override
                    public void onStart(String id)
                    {
                    }

                    @Override
                    public void onDone(String id)
                    {
                        service.clearWait("Speech Group");
                    }

                    @Override
                    public void onError(String id)
                    {
                        service.clearWait("Speech Group");
                    }
                });
                // Both calls use the utterance id "say"; QUEUE_FLUSH drops anything the engine
                // still had queued.
                final int result = toFile ? t.synthesizeToFile(text, params, file, "say") : t.speak(text, TextToSpeech.QUEUE_FLUSH, params, "say");
                // A request the engine refuses gets no progress callbacks, so the wait is cleared
                // here instead.
                if (result != TextToSpeech.SUCCESS)
                    service.clearWait("Speech Group");
            }
        }, engineVoice [0].length() == 0 || engineVoice [0].equals("default") ? null : engineVoice [0]);
        // True only means the engine was asked to start; whether speech works is known only in
        // onInit.
        return true;
    }

    // Get Location: source (GPS, net), timeout in seconds, continue at once, keep tracking; else the task
    // waits on "Fix Group" until a fix comes or the time is up
    private static boolean getFix(final ExecuteService service, Param action)
    {
        final LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        // Source 0 is GPS and any other value the network provider; a disabled provider fails at
        // once.
        final boolean gps = action.getIntArg(0).getValue() == 0;
        final String provider = gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!lm.isProviderEnabled(provider))
            return false;
        final boolean keep = action.getBoolArg(3).getValue();
        // Ends any earlier lookup and its wait, so that only one listener is registered at a time.
        stopFix(service, service.fixListener);
        final LocationListener listener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // The Location passed in is not read here; Variables is only told which source has
                // a new fix.
                if (gps)
                    Variables.updateGpsFix(service);
                else
                    Variables.updateNetFix(service);
                // With keep tracking, the first fix only ends the wait and updates go on;
                // otherwise the first fix stops the updates and the wait together.
                if (keep)
                    service.clearWait("Fix Group");
                else
                    stopFix(service, this);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            }
        };
        // Stored before updates are requested, because stopFix acts only on the listener the
        // service holds.
        service.fixListener = listener;
        if (!action.getBoolArg(2).getValue())
            service.waitKeys.add("Fix Group");
        // A minimum time of 0 and a distance of 0 ask for every update, and they arrive on the
        // main looper.
        lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        // The timeout (argument 1 in seconds, at least 1, so 0 gives 1000 ms and 30 gives 30000
        // ms) ends the wait either way; without keep it also stops the lookup, unless a fix or a
        // newer lookup has already replaced this listener, in which case stopFix does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (keep)
                    service.clearWait("Fix Group");
                else
                    stopFix(service, listener);
            }
        }, 1000L * Math.max(1, action.getIntArg(1).getValue()));
        return true;
    }

    // ends the updates to listener if it is still the service's, and the wait for a fix
    private static void stopFix(ExecuteService service, LocationListener listener)
    {
        // A listener that a later getFix replaced is ignored, so it cannot end the newer lookup or
        // its wait.
        if (listener == null || service.fixListener != listener)
            return;
        ((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        service.fixListener = null;
        service.clearWait("Fix Group");
    }

    // file tests (ActionSpecs.addFileTestActions): directory, modified (seconds), name, size, MIME type
    private static boolean test(ExecuteService service, Param action, Bundle vars)
    {
        // The variable name comes from argument 2; a missing name or file, or a file that does not
        // exist, fails without storing anything.
        final String name = service.getVarNameArg(action, 2, vars);
        final File file = FileActions.file(service, action, 1, vars);
        if (name == null || file == null || !file.exists())
            return false;
        final String result;
        // Kind 0 gives the parent directory, 1 the last change in whole seconds (1500 ms gives 1),
        // 2 the name, 3 the size in bytes and 4 the MIME type from the extension.
        switch (action.getIntArg(0).getValue())
        {
        case 0:
            result = file.getParent();
            break;
        case 1:
            result = String.valueOf(file.lastModified() / 1000);
            break;
        case 2:
            result = file.getName();
            break;
        case 3:
            result = String.valueOf(file.length());
            break;
        case 4:
        {
            final String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            // Directories and unknown extensions give null, which fails below; lower-casing lets
            // "PDF" and "pdf" find the same type.
            result = file.isDirectory() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            break;
        }
        default:
            return false;
        }
        // A null result also comes from getParent when the path has no parent, and fails like the
        // others.
        if (result == null)
            return false;
        Variables.storeVarIn(service, name, result, true, vars);
        return true;
    }

    // action, category, MIME type, data, two key:value extras, package, class; to a receiver, activity or service
    private static boolean sendIntent(ExecuteService service, Param action, Bundle vars)
    {
        final Intent intent = new Intent(text(service, action, 0, vars));
        final String category = ActionSpecs.getIntentCategory(action.getIntArg(1).getValue());
        if (category != null)
            intent.addCategory(category);
        final String mime = text(service, action, 2, vars);
        final String data = text(service, action, 3, vars);
        // setDataAndType is used when both are given because setData and setType each clear the
        // other.
        if (data.length() > 0 && mime.length() > 0)
            intent.setDataAndType(Uri.parse(data), mime);
        else if (data.length() > 0)
            intent.setData(Uri.parse(data));
        else if (mime.length() > 0)
            intent.setType(mime);
        // Arguments 4 and 5 are extras split at the first colon, so "a:b:c" gives key a and value
        // "b:c"; a text with no colon, or one that starts with a colon, adds nothing.
        for (int i = 4; i <= 5; i++)
        {
            final String extra = text(service, action, i, vars);
            final int colon = extra.indexOf(':');
            if (colon > 0)
                intent.putExtra(extra.substring(0, colon), extra.substring(colon + 1));
        }
        final String pkg = text(service, action, 6, vars);
        final String cls = text(service, action, 7, vars);
        // A class is set only together with its package; a package alone only limits which app can
        // receive the intent.
        if (pkg.length() > 0 && cls.length() > 0)
            intent.setClassName(pkg, cls);
        else if (pkg.length() > 0)
            intent.setPackage(pkg);
        // Target 1 starts an activity (NEW_TASK, as from any Service), 2 starts a service and
        // fails when none is found, and any other value sends a broadcast, which always counts as
        // success.
        switch (action.getIntArg(8).getValue())
        {
        case 1:
            service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        case 2:
            return service.startService(intent) != null;
        default:
            service.sendBroadcast(intent);
            return true;
        }
    }
}
