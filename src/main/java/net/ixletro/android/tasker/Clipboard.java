/*
 * Reads the first item of the primary clip as text.
 */
package net.ixletro.android.tasker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * The clipboard, for %CLIP.
 */
final class Clipboard
{
    private Clipboard()
    {
    }

    // null when the clipboard is empty
    static String getClipboardText(Context context)
    {
        final ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing clipboard service gives null instead of throwing.
        final ClipData clip = (cm == null) ? null : cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
            return null;
        // Only the first item is read, and coerceToText also turns a URI or intent item into text.
        final CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }
}
