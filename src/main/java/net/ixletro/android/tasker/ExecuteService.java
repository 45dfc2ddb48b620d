package net.ixletro.android.tasker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs tasks. Each start command posts ExecuteServiceRunnable, whose runPending starts the worker
 * thread (ExecuteLoop) unless it runs already. The loop runs one action per pass through
 * executeAction, parks tasks on wait groups (waitKeys, waitingTasks) and ends when nothing is
 * left.
 */
public final class ExecuteService
    extends Service
{
    static final Object playerLock = new Object();
    static MediaPlayer player = null;
    // the directory being played, null for a single file
    static File playingDir = null;
    private static File [] playList = null;
    private static int playIndex = 0;

    static final Object proxyLock = new Object();
    static ProxyResult proxyResult = null;
    static Bundle proxyData = null;
    private static boolean proxyRunning = false;

    private static volatile ExecuteService running = null;

    volatile boolean stopping = false;
    // the newest start id, written under lock
    int lastStartId = 0;
    final Object lock = new Object();
    // wait groups open now ("Proxy Group", "Speech Group", "Scene Group <name>", ...)
    final Set waitKeys = Collections.synchronizedSet(new HashSet()); // String
    final Map waitingTasks = new HashMap(); // wait group -> ProfileTask
    SharedPreferences settings;

    // the tasks being run, under lock
    private final List queue = new ArrayList(); // ProfileTask
    // start requests not yet in the queue, guarded by itself
    private static final List starts = new ArrayList(); // ProfileTask
    private final Object pauseLock = new Object();
    private Thread loopThread = null;
    private Handler handler;
    // set while speech or a location fix that the loop must outlast is running
    TextToSpeech tts = null;
    LocationListener fixListener = null;

    @Override
    public final void onCreate()
    {
        super.onCreate();
        settings = getSharedPreferences(PrefsConstants.PREFS_FILE, Context.MODE_PRIVATE);
        handler = new Handler();
        running = this;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        synchronized (lock)
        {
            lastStartId = startId;
        }
        handler.post(new ExecuteServiceRunnable(this));
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy()
    {
        stopping = true;
        wake();
        running = null;
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent)
    {
        return null;
    }

    void runPending()
    {
        synchronized (lock)
        {
            if (loopThread == null && !stopping)
                startLoop();
        }
        wake();
    }

    private void startLoop()
    {
        loopThread = new Thread(new ExecuteLoop(this), "ExecuteLoop");
        loopThread.start();
    }

    void onLoopFinished()
    {
        Log.debug("E", "loop finished");
        synchronized (lock)
        {
            loopThread = null;
            // starts that came in while the loop was ending get a new loop
            if (!stopping && getPendingCount() > 0)
                startLoop();
        }
    }

    boolean tryStopSelf(int startId)
    {
        return stopSelfResult(startId);
    }

    int getPendingCount()
    {
        synchronized (starts)
        {
            return starts.size();
        }
    }

    void refreshQueue()
    {
        throw new UnsupportedOperationException("gap: ExecuteService.refreshQueue");
    }

    ProfileTask chooseNextTask()
    {
        throw new UnsupportedOperationException("gap: ExecuteService.chooseNextTask");
    }

    void clearQueue()
    {
        synchronized (lock)
        {
            queue.clear();
        }
    }

    void handleException(int where, String tag, Exception e)
    {
        Log.exception("E", "exception " + where + " (" + tag + ")", e);
    }

    ActionResult executeAction(ProfileTask task, Param action, int actionIndex, int startId)
    {
        throw new UnsupportedOperationException("gap: ExecuteService.executeAction");
    }

    void skipToAction(ProfileTask task, int openCode, int midCode, int closeCode, boolean pastClose)
    {
        throw new UnsupportedOperationException("gap: ExecuteService.skipToAction");
    }

    // a pause that new work or a finished wait group ends early
    void pause(long ms)
    {
        synchronized (pauseLock)
        {
            try
            {
                pauseLock.wait(ms);
            }
            catch (InterruptedException e)
            {
                Log.debug("E", "pause interrupted");
            }
        }
    }

    private void wake()
    {
        synchronized (pauseLock)
        {
            pauseLock.notifyAll();
        }
    }

    // nothing to run, but wait groups are open: give them time
    void checkWaits()
    {
        pause(200L);
    }

    boolean isStillWaiting(String group)
    {
        return waitKeys.contains(group);
    }

    void clearWait(String group)
    {
        waitKeys.remove(group);
        wake();
    }

    boolean isTtsFinished()
    {
        return tts == null || !tts.isSpeaking();
    }

    boolean isFixFinished()
    {
        return fixListener == null;
    }

    // the variable named by a string argument, with %arr(%i) resolved; null if it names none
    String getVarNameArg(Param action, int argIndex, Bundle localVars)
    {
        final String name = Variables.resolveArrayRef(this, action.getStringArg(argIndex).getValue(), localVars);
        return (name != null && Variables.isVarName(name)) ? name : null;
    }

    static String getArgValue(Context context, int argIndex, Param action, Bundle localVars)
    {
        return Variables.getVarValue(context, action.getStringArg(argIndex).getValue(), localVars);
    }

    // flags: 8 when the caller waits for the task
    static void startTask(Context context, ProfileTask task, int flags, int sourceId, Bundle extras, Intent cause, Bundle localVars)
    {
        throw new UnsupportedOperationException("gap: ExecuteService.startTask");
    }

    // loose actions run at once as a temporary task (action editor test, scene menu)
    static void runActions(Context context, Param [] actions, int priority, boolean uiMode)
    {
        throw new UnsupportedOperationException("gap: ExecuteService.runActions");
    }

    static void onEditorClosed(Context context)
    {
        throw new UnsupportedOperationException("gap: ExecuteService.onEditorClosed");
    }

    // names of the running tasks, comma separated; null for none
    static String getRunningTaskNames()
    {
        final ExecuteService service = running;
        if (service == null)
            return null;
        final StringBuilder names = new StringBuilder();
        synchronized (service.lock)
        {
            for (Object task: service.queue)
                names.append(names.length() == 0 ? "" : ",").append(((ProfileTask) task).getDisplayName());
        }
        return names.length() == 0 ? null : names.toString();
    }

    static boolean isProxyRunning()
    {
        synchronized (proxyLock)
        {
            return proxyRunning;
        }
    }

    // the proxy activity has ended: the task parked on "Proxy Group" goes on with the result
    static void setProxyResult(ProxyResult result, Bundle data)
    {
        synchronized (proxyLock)
        {
            proxyResult = result;
            proxyData = data;
            proxyRunning = false;
        }
        final ExecuteService service = running;
        if (service != null)
            service.clearWait("Proxy Group");
    }

    static void disableKeyguard(String tag)
    {
        final ExecuteService service = running;
        if (service != null)
            Accessibility.disable(service, tag);
    }

    // a player whose end and errors come back to this service
    private MediaPlayer newPlayer()
    {
        final MediaPlayer mp = new MediaPlayer();
        mp.setOnCompletionListener(new MusicCompletionListener(this));
        mp.setOnErrorListener(new MediaErrorListener(this));
        return mp;
    }

    // plays the next playable file of playingDir; after the last one the player is released
    void playNextInDir()
    {
        synchronized (playerLock)
        {
            if (player == null)
                player = newPlayer();
            while (playList != null && playIndex < playList.length)
            {
                final File file = playList [playIndex++];
                try
                {
                    player.reset();
                    player.setDataSource(file.getPath());
                    player.prepare();
                    player.start();
                    Variables.setReportTitle(this, file.getName(), true);
                    return;
                }
                catch (IOException | IllegalStateException e)
                {
                    Log.warn("E", "playNextInDir: skip " + file + ": " + e);
                }
            }
            Log.debug("E", "playNextInDir: end of " + playingDir);
            player.release();
            player = null;
            playingDir = null;
            playList = null;
        }
    }
}
