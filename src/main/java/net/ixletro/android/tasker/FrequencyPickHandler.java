/*
 * Receives a picked frequency as text in a Handler message and writes it into the editor's current
 * field. It then checks the number against the stored maximum for the selected CPU and may show a
 * warning hint once.
 */
package net.ixletro.android.tasker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Handles what==1, which carries the text for the editor's current argument field. Other message
 * codes are ignored.
 */
final class FrequencyPickHandler extends Handler
{
    final ActionEdit editor;

    FrequencyPickHandler(ActionEdit editor)
    {
        this.editor = editor;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case 1:
            Bundle data = msg.getData();
            String text = data.getString("text");
            // argIndex picks which of the editor's text fields gets the text, so it must point at
            // the field that asked for the pick.
            editor.editTexts[editor.argIndex].setText(text);

            // parseInt throws on text that is not a whole number.
            int frequency = Integer.parseInt(text);
            
            SharedPreferences prefs = AppUtils.getPreferences(editor);
            // The CPU comes from the editor's first selection, the same index used to store and
            // read the maximum.
            int cpu = ActionEdit.getFirstSelection(editor);

            // The stored maximum is refreshed before it is read. The warning therefore compares
            // against the fresh value, and a maximum of 0 or less suppresses it.
            DeviceInfo.storeMaxFrequency(prefs, cpu);
            int maxFrequency = DeviceInfo.getStoredMaxFrequency(prefs,  cpu);
            // warn when the picked frequency exceeds the stored maximum
            if ((maxFrequency > 0) && (frequency > maxFrequency))
                HintDialogs.showHintOnce(editor, 1, 679, 1);

        default:
            break;
        }
    }
}
