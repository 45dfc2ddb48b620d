/*
 * Handles the end of a music track under ExecuteService.playerLock. If the shared static player
 * exists, it updates the playing variable. It then either releases and clears the player when no
 * directory is playing, or asks the service to play the next file in the directory. A null player
 * leaves everything unchanged.
 */
package net.ixletro.android.tasker;

import android.media.MediaPlayer;

final class MusicCompletionListener
    implements android.media.MediaPlayer.OnCompletionListener
{
    final ExecuteService service;

    MusicCompletionListener(ExecuteService executeservice)
    {
        super();
        service = executeservice;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaplayer)
    {
        synchronized (ExecuteService.playerLock)
        {
            boolean bHavePlayer = false;
            if (ExecuteService.player != null)
                bHavePlayer = true;
            Log.debug("E", (new StringBuilder("playMusicFile: onCompletion: have player: ")).append(bHavePlayer).toString());
            if (ExecuteService.player != null)
            {
                Variables.updateTaskerPlaying(service, true);
                if (ExecuteService.playingDir == null)
                {
                    Log.debug("E", "no playing dir, release");
                    ExecuteService.player.release();
                    ExecuteService.player = null;
                } else
                {
                    Log.debug("E", "start dir player loop");
                    service.playNextInDir();
                }
            }
        }
    }
}
