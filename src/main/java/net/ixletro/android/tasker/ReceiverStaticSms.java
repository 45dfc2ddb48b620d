/*
 * Any action other than SMS received is taken as a send result: RESULT_OK gives 2005 and every
 * other result code 2010. A received message has its parts joined into one text and is broadcast
 * again only to this package, with the first part's sender as the number.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Manifest receiver for messages: a received one is handed on as the app's own broadcast
 * (event 7); the result of one that Send SMS (41) sent, whose number is the intent's data,
 * gives event 2005 or 2010.
 */
public final class ReceiverStaticSms
    extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()))
        {
            MonitorService.dispatchIntent(context, intent, getResultCode() == Activity.RESULT_OK ? 2005 : 2010);
            return;
        }
        final SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // Nothing is sent when there are no parts or the first part is null.
        if (parts == null || parts.length == 0 || parts[0] == null)
            return;
        final StringBuilder text = new StringBuilder();
        // Parts are joined in order, so two parts "Hel" and "lo" give "Hello".
        for (SmsMessage part: parts)
            text.append(part.getMessageBody());
        context.sendBroadcast(new Intent(EventSpecs.getActionName(7)).setPackage(context.getPackageName())
            .putExtra("number", parts[0].getOriginatingAddress()).putExtra("text", text.toString()));
    }
}
