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
    public final boolean onError(MediaPlayer mediaplayer, int i, int j)
    {
        Log.error("E", (new StringBuilder("playMusicFile: media player onError: ")).append(i).append(",").append(j).toString());
        // Returning false reports the error as unhandled, so MediaPlayer then calls the completion
        // listener.
        return false;
    }
}
