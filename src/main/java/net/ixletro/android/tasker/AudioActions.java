/*
 * Carries out the audio actions chosen by their code: stream volumes, microphone mute,
 * speakerphone, ringer mode, vibration and sound switches in Settings.System, and the default
 * ringtones. run picks a case in one switch, drives AudioManager, Settings.System or
 * RingtoneManager, and reports an ActionResult of -1 for done or -3 for failed. Several cases read
 * the state back, so the result reflects what the system actually took. The others report -1 as
 * soon as the call returns.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Runs the actions of category 20 for ExecuteService.executeAction.
 */
final class AudioActions
{
    private AudioActions()
    {
    }

    /**
     * Any RuntimeException thrown on the way, such as a SecurityException when a system setting
     * may not be written, is logged and becomes -3 rather than reaching the caller. A code with no
     * case here also gives -3.
     */
    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        final AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        final int code = action.getCode();
        try
        {
            switch (code)
            {
            case 303: case 304: case 305: case 306: case 307: case 308: case 309: case 311:
                // level, show the volume panel, play a sound
                final int stream = ActionSpecs.getStreamType(code);
                // The first argument, which may be read from a variable in vars, is capped at the
                // stream's maximum: with a maximum of 15, 20 becomes 15. Negative values are
                // raised to 0 on the next line.
                final int level = Math.min(ExecuteService.intArg(service, action, 0, vars, 0), am.getStreamMaxVolume(stream));
                // The flags combine with OR: with both boolean arguments on, the panel shows and a
                // sound plays; with both off the flags are 0.
                am.setStreamVolume(stream, Math.max(level, 0), (action.getBoolArg(1).getValue() ? AudioManager.FLAG_SHOW_UI : 0)
                    | (action.getBoolArg(2).getValue() ? AudioManager.FLAG_PLAY_SOUND : 0));
                // Success means the volume read back equals the level asked for, so a change the
                // system refused or altered reports -3.
                return done(am.getStreamVolume(stream) == Math.max(level, 0));
            case 301:
                am.setMicrophoneMute(action.getBoolArg(0).getValue());
                // Reads the mute state back rather than trusting the setter; a mismatch gives -3.
                return done(am.isMicrophoneMute() == action.getBoolArg(0).getValue());
            case 254:
                am.setSpeakerphoneOn(action.getBoolArg(0).getValue());
                return done(am.isSpeakerphoneOn() == action.getBoolArg(0).getValue());
            case 310:
                // off, vibrate, on
                final int mode = ExecuteService.intArg(service, action, 0, vars, 0);
                // 1 picks vibrate, 2 picks silent, and any other number, 0 included, picks normal.
                am.setRingerMode(mode == 1 ? AudioManager.RINGER_MODE_VIBRATE
                    : mode == 2 ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
                // There is no read-back here: the result is -1 once the call returns without
                // throwing.
                return new ActionResult(-1);
            case 177:
                return putSystem(service, Settings.System.HAPTIC_FEEDBACK_ENABLED, action);
            case 259:
                return putSystem(service, "notification_light_pulse", action);
            case 256:
                return putSystem(service, Settings.System.VIBRATE_WHEN_RINGING, action);
            case 258:
                // Turns notification vibration on or off from the first argument; like the ringer
                // case, it reports done without checking.
                am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
                    action.getBoolArg(0).getValue() ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF);
                return new ActionResult(-1);
            case 136:
                // Sound effects are loaded or unloaded to match before the setting is stored; only
                // the setting write decides the result.
                if (action.getBoolArg(0).getValue())
                    am.loadSoundEffects();
                else
                    am.unloadSoundEffects();
                return putSystem(service, Settings.System.SOUND_EFFECTS_ENABLED, action);
            case 457:
                // type (ringer, notification, alarm), sound
                final String sound = ExecuteService.getArgValue(service, 1, action, vars);
                // A null or empty sound argument passes a null URI instead of being parsed.
                RingtoneManager.setActualDefaultRingtoneUri(service, ringtoneType(ExecuteService.intArg(service, action, 0, vars, 0)),
                    sound == null || sound.length() == 0 ? null : Uri.parse(sound));
                return new ActionResult(-1);
            default:
                Log.warn("E", "action " + code + " can't run here");
                return new ActionResult(-3);
            }
        }
        catch (RuntimeException e)
        {
            Log.warn("E", "action " + code + ": " + e);
            return new ActionResult(-3);
        }
    }

    /**
     * 1 gives the notification type, 2 the alarm type, and anything else, 0 or out of range, the
     * ringtone type.
     */
    static int ringtoneType(int choice)
    {
        return choice == 1 ? RingtoneManager.TYPE_NOTIFICATION : choice == 2 ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_RINGTONE;
    }

    private static ActionResult done(boolean ok)
    {
        return new ActionResult(ok ? -1 : -3);
    }

    // a switch in Settings.System from the first argument
    private static ActionResult putSystem(Context context, String name, Param action)
    {
        // Writes 1 for an on first argument and 0 for off; putInt's boolean decides the result,
        // true giving -1 and false -3.
        return done(Settings.System.putInt(context.getContentResolver(), name, action.getBoolArg(0).getValue() ? 1 : 0));
    }

    // an int argument, or the number in the variable it names; dflt when unset or not a number
}
