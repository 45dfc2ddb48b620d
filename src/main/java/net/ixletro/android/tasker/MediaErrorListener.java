/*
 * Logs media player errors with their what and extra codes. Returning false makes MediaPlayer go
 * on to call its completion listener.
 */
package net.ixletro.android.tasker;

import android.media.MediaPlayer;

final class MediaErrorListener
    implements android.media.MediaPlayer.OnErrorListener
{
    final ExecuteService service;

    MediaErrorListener(ExecuteService executeservice)
    {
        super();
        service = executeservice;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.error("E", (new StringBuilder("playMusicFile: media player onError: ")).append(what).append(",").append(extra).toString());
        return false;
    }
}
