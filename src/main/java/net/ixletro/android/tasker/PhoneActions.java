/*
 * Carries out phone, call and messaging actions for an ExecuteService by switching on the action
 * code, reading argument text through NetActions.text and on/off choices through NetActions.onOff.
 * Intents are launched with NetActions.startActivity, content providers are written through the
 * service's resolver, and SMS and telecom work goes through the system managers. run turns each
 * case's boolean outcome into an ActionResult.
 */
package net.ixletro.android.tasker;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BlockedNumberContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Runs the actions of category 90 for ExecuteService.executeAction.
 */
final class PhoneActions
{
    private PhoneActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        try
        {
            // true becomes -1 and false -3; an exception from any case is caught below, logged
            // with the action code and also reported as -3.
            return new ActionResult(runAction(service, action, vars) ? -1 : -3);
        }
        catch (Exception e)
        {
            Log.warn("E", "action " + action.getCode() + ": " + e);
            return new ActionResult(-3);
        }
    }

    private static boolean runAction(ExecuteService service, Param action, Bundle vars) throws Exception
    {
        switch (action.getCode())
        {
        case 296:
        {
            final AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
            // onOff gets argument 0 together with the current SCO state from AudioManager.
            final boolean on = NetActions.onOff(action, 0, am.isBluetoothScoOn());
            if (on)
                am.startBluetoothSco();
            else
                am.stopBluetoothSco();
            // Set after the start or stop call, always to the same value that chose between them.
            am.setBluetoothScoOn(on);
            return true;
        }
        case 90:
            // Boolean arg 1 picks ACTION_CALL, which places the call, over ACTION_DIAL, which only
            // fills in the dialler.
            return NetActions.startActivity(service, new Intent(action.getBoolArg(1).getValue() ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
                Uri.fromParts("tel", text(service, action, 0, vars), null)));
        case 910:
            return NetActions.startActivity(service, new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI));
        case 909:
            return NetActions.startActivity(service, new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI));
        case 95:
        {
            final ContentValues values = new ContentValues();
            values.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, text(service, action, 0, vars));
            // Reports success only when the provider returns a row Uri for the new entry.
            return service.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values) != null;
        }
        case 99:
            service.getContentResolver().delete(BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER + "=?", new String [] { text(service, action, 0, vars) });
            // and the divert is cancelled with its network code
            return NetActions.startActivity(service, new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", "##21#", null)));
        case 97:
            // unconditional call forwarding to the number given, by its network code
            return NetActions.startActivity(service, new Intent(Intent.ACTION_CALL,
                Uri.fromParts("tel", "**21*" + text(service, action, 1, vars) + "#", null)));
        case 111:
        {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra("address", text(service, action, 0, vars));
            intent.putExtra("subject", text(service, action, 1, vars));
            intent.putExtra("sms_body", text(service, action, 2, vars));
            final String file = text(service, action, 3, vars);
            if (file.length() > 0)
            {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(AppUtils.resolvePath(file))));
                intent.setType("*/*");
            }
            else
                intent.setType("text/plain");
            return NetActions.startActivity(service, intent);
        }
        case 250:
            // The smsto Uri carries the number from arg 0, and sms_body prefills the text from arg
            // 1.
            return NetActions.startActivity(service, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", text(service, action, 0, vars), null))
                .putExtra("sms_body", text(service, action, 1, vars)));
        case 732:
        {
            final TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
            // setRadio is looked up by reflection and its boolean return becomes the action's
            // result; any lookup or call failure ends in run's catch.
            return (Boolean) tm.getClass().getMethod("setRadio", boolean.class).invoke(tm, NetActions.onOff(action, 0, tm.isRadioOn()));
        }
        case 41:
        {
            final String number = text(service, action, 0, vars);
            final String message = text(service, action, 1, vars);
            final SmsManager sms = SmsManager.getDefault();
            // divideMessage splits text longer than one part; a short message gives one part and
            // goes through sendTextMessage.
            final ArrayList<String> parts = sms.divideMessage(message);
            // its result gives event 2005 or 2010 with the number; a long one's through its last part
            final PendingIntent sent = PendingIntent.getBroadcast(service, 0, new Intent(service, ReceiverStaticSms.class)
                .setData(Uri.fromParts("smsto", number, null)), PendingIntent.FLAG_IMMUTABLE);
            if (parts.size() == 1)
                sms.sendTextMessage(number, null, message, sent, null);
            else
            {
                // Only the last part carries the callback: 3 parts give [null, null, sent].
                final ArrayList<PendingIntent> sentParts = new ArrayList<PendingIntent>(Collections.nCopies(parts.size() - 1, (PendingIntent) null));
                sentParts.add(sent);
                sms.sendMultipartTextMessage(number, null, parts, sentParts, null);
            }
            // a copy in the messaging app's sent box
            if (action.getBoolArg(2).getValue())
            {
                final ContentValues values = new ContentValues();
                values.put(Telephony.Sms.ADDRESS, number);
                values.put(Telephony.Sms.BODY, message);
                service.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
            }
            // Returns true once sending is handed off; the outcome arrives later through the
            // PendingIntent aimed at ReceiverStaticSms.
            return true;
        }
        case 42:
            // Arg 1 becomes the port, cast to short, so values above 32767 wrap, e.g. 40000
            // becomes -25536; arg 2's text is sent as UTF-8 bytes.
            SmsManager.getDefault().sendDataMessage(text(service, action, 0, vars), null, (short) ExecuteService.intArg(service, action, 1, vars, 0),
                text(service, action, 2, vars).getBytes(StandardCharsets.UTF_8), null, null);
            return true;
        case 734:
            ((TelecomManager) service.getSystemService(Context.TELECOM_SERVICE)).silenceRinger();
            return true;
        case 731:
            ((TelecomManager) service.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
            return true;
        default:
            // An unmatched code is logged and returns false, which run reports as -3.
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return false;
        }
    }

    private static String text(Context context, Param action, int idx, Bundle vars)
    {
        return NetActions.text(context, action, idx, vars);
    }
}
