/*
 * Handles the voice list's result. A what 1 message puts the engine package held by ActionEdit, a
 * colon and the picked voice into arg 1's field; for example, package "p" and voice "v" give
 * "p:v".
 */
package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * A voice of the picked speech engine was picked: arg 1 becomes "engine:voice".
 */
final class VoicePickListener extends Handler
{
    final ActionEdit editor;

    VoicePickListener(ActionEdit editor)
    {
        this.editor = editor;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        if (msg.what == 1)
            AppUtils.setTextAndCursor(editor.editTexts[1], editor.ttsPackage + ":" + msg.getData().getString("text"));
    }
}
