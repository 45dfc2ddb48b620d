/*
 * Reacts to a speech engine being picked. Message 1 carries the picked index in its data. The
 * index is stored in ActionEdit's static selection and mapped to the engine's package, and that
 * package then receives the voice-data check intent.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;

/**
 * A speech engine was picked: it is asked for its voices, which come back as request 50.
 */
final class EnginePickListener extends Handler
{
    final ActionEdit editor;

    EnginePickListener(ActionEdit editor)
    {
        this.editor = editor;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        // Messages with any other code are ignored.
        if (msg.what == 1) {
            ActionEdit.ttsSelection = msg.getData().getInt("index");
            // The index must fall within ActionEdit.ttsEngines, whose entries are ResolveInfo. The
            // package is kept on the editor and also targets the intent below.
            editor.ttsPackage = ((ResolveInfo) ActionEdit.ttsEngines.get(ActionEdit.ttsSelection)).activityInfo.packageName;
            Intent intent = new Intent("android.speech.tts.engine.CHECK_TTS_DATA");
            intent.setPackage(editor.ttsPackage);
            ActionEdit.startGuarded(editor, intent, 50);
        }
    }
}
