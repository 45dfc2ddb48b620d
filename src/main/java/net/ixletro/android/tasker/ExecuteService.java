/*
 * Runs tasks on one background thread, with the state it shares guarded by lock. startTask adds a
 * task to the static starts list and starts the service. onStartCommand posts to the main thread,
 * where runPending creates the loop thread if none exists and wakes it. refreshQueue drops
 * finished tasks and moves pending starts into queue, chooseNextTask picks among them, and
 * executeAction dispatches one action by category, either to a handler class or to the flow and
 * variable code here. A task pauses through sleeping (result -2) or through a wait group such as a
 * scene or the proxy, which endWait or setProxyResult later clears, waking the loop through
 * pauseLock.
 */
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
import android.text.Html;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Runs tasks. Each start command posts ExecuteServiceRunnable, whose runPending starts the worker
 * thread (ExecuteLoop) unless it runs already. The loop runs one action per pass through
 * executeAction, parks tasks on wait groups (waitKeys, waitingTasks) and ends when nothing is
 * left.
 */
public final class ExecuteService
    extends Service
{
    /**
     * Guards the static player, playingDir, playList and playIndex, which playNextInDir changes
     * together.
     */
    static final Object playerLock = new Object();
    static MediaPlayer player = null;
    // the directory being played, null for a single file
    static File playingDir = null;
    static File [] playList = null;
    /**
     * Index of the next playList entry to try.
     */
    static int playIndex = 0;

    /**
     * Guards proxyResult, proxyData and proxyRunning. startProxy resets them, and setProxyResult
     * fills them when the proxy activity ends.
     */
    static final Object proxyLock = new Object();
    static ProxyResult proxyResult = null;
    static Bundle proxyData = null;
    private static boolean proxyRunning = false;

    /**
     * The live instance, set in onCreate and cleared in onDestroy. Static helpers copy it into a
     * local once, so it cannot turn null between their check and their use.
     */
    private static volatile ExecuteService running = null;

    /**
     * Once set, neither runPending nor onLoopFinished starts a new loop thread.
     */
    volatile boolean stopping = false;
    // the newest start id, written under lock
    int lastStartId = 0;
    /**
     * Guards queue, callers, returnVars, forLoops, sleeping, lastStartId and changes to
     * loopThread.
     */
    final Object lock = new Object();
    // wait groups open now ("Proxy Group", "Speech Group", "Scene Group <name>", ...)
    final Set waitKeys = Collections.synchronizedSet(new HashSet()); // String
    /**
     * Maps a wait group name to the task parked on it. chooseNextTask skips mapped tasks, and
     * refreshQueue keeps a finished one in the queue while it is mapped.
     */
    final Map waitingTasks = new HashMap(); // wait group -> ProfileTask
    SharedPreferences settings;

    // the tasks being run, under lock
    private final List queue = new ArrayList(); // ProfileTask
    // start requests not yet in the queue, guarded by itself
    private static final List starts = new ArrayList(); // ProfileTask
    // under lock: Perform Task's callee -> caller and -> the variable for its Return value
    private final Map callers = new HashMap(); // ProfileTask -> ProfileTask
    private final Map returnVars = new HashMap(); // ProfileTask -> String
    // running For loops: task -> (For index -> {items, position})
    private final Map forLoops = new HashMap(); // ProfileTask -> Map
    // tasks in Wait or Wait Until -> when they go on; SLEEP_KEY is open while there are any
    private final Map sleeping = new HashMap(); // ProfileTask -> Long
    /**
     * Wait key that stays open while any task sleeps; chooseNextTask removes it once sleeping is
     * empty.
     */
    static final String SLEEP_KEY = "Wait Group";
    /**
     * Monitor for pause and wake; a notifyAll on it ends a pause early.
     */
    private final Object pauseLock = new Object();
    private Thread loopThread = null;
    /**
     * Made in onCreate on the main thread, so the start commands and scene showings posted to it
     * run there.
     */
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
            // Keeps the newest start id, so that tryStopSelf with that id stops the service only
            // if no later start has arrived.
            lastStartId = startId;
        }
        // The work is posted rather than done here. START_NOT_STICKY means the system does not
        // recreate the service after killing it unless starts are pending.
        handler.post(new ExecuteServiceRunnable(this));
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy()
    {
        // The flag is set before the wake, so the loop thread is released from any pause with
        // stopping already true.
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
            // At most one loop thread exists; a call while one runs only wakes it to pick up new
            // starts.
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
            // Cleared under lock, so runPending and this method always agree on whether a loop
            // exists.
            loopThread = null;
            // starts that came in while the loop was ending get a new loop
            if (!stopping && getPendingCount() > 0)
                startLoop();
        }
    }

    boolean tryStopSelf(int startId)
    {
        // Android stops the service only when startId is the latest one given to onStartCommand,
        // and reports whether it stopped.
        return stopSelfResult(startId);
    }

    int getPendingCount()
    {
        synchronized (starts)
        {
            return starts.size();
        }
    }

    // finished tasks leave the queue (a parked one when its group ends); new starts join it
    void refreshQueue()
    {
        synchronized (lock)
        {
            // When a task leaves the queue, all its per-task records leave with it: caller, return
            // variable, For state and sleep time.
            for (Iterator it = queue.iterator(); it.hasNext(); )
            {
                final ProfileTask task = (ProfileTask) it.next();
                if (task.isFinished() && !waitingTasks.containsValue(task))
                {
                    Log.debug("E", "task finished: " + task.getDisplayName());
                    it.remove();
                    callers.remove(task);
                    returnVars.remove(task);
                    forLoops.remove(task);
                    sleeping.remove(task);
                }
            }
            synchronized (starts)
            {
                // If a caller was already recorded for the started task, as performTask records
                // one before the callee is queued, that caller's kid count goes up.
                for (Object o: starts)
                {
                    final ProfileTask task = (ProfileTask) o;
                    queue.add(task);
                    final ProfileTask caller = (ProfileTask) callers.get(task);
                    if (caller != null)
                        caller.addKid();
                }
                // Cleared inside the same synchronized block, so each concurrent start is either
                // moved now or kept for the next call.
                starts.clear();
            }
        }
    }

    // the highest priority of the tasks that can go on, the earliest started of equals
    ProfileTask chooseNextTask()
    {
        // Sleepers whose time has passed are released before the test below, so they can be chosen
        // on this same pass.
        final long now = System.currentTimeMillis();
        ProfileTask best = null;
        for (Object o: queue)
        {
            final ProfileTask task = (ProfileTask) o;
            final Long wake = (Long) sleeping.get(task);
            if (wake != null && wake.longValue() <= now)
                sleeping.remove(task);
            // Skips finished tasks, tasks parked on a wait group, tasks still sleeping, callers
            // held by a running callee, and tasks whose current action's group is held by a parked
            // task.
            if (task.isFinished() || waitingTasks.containsValue(task) || sleeping.containsKey(task) || isWaitingForKid(task) || isGroupTaken(task))
                continue;
            if (best == null || task.getPriority() > best.getPriority())
                best = task;
        }
        if (sleeping.isEmpty())
            waitKeys.remove(SLEEP_KEY);
        return best;
    }

    // an action whose wait group another task waits on waits until that group ends
    private boolean isGroupTaken(ProfileTask task)
    {
        // The label ActionSpecs builds for the current action, from the task's variables and
        // source id, is looked up as a wait-group key. The isEmpty test avoids building the label
        // when nothing is parked.
        return !waitingTasks.isEmpty() && waitingTasks.containsKey(ActionSpecs.getActionLabel(this, task.getCurrentAction(), task.getLocalVars(), task.getSourceId()));
    }

    // a blocking caller waits while a task it called, of at least its own priority, runs
    private boolean isWaitingForKid(ProfileTask task)
    {
        // refreshQueue raises the kid count as callees join; at zero there is nothing to scan for.
        if (task.getKidCount() == 0)
            return false;
        for (Object o: queue)
        {
            final ProfileTask kid = (ProfileTask) o;
            // A lower-priority callee does not hold its caller. A caller of priority 5 keeps
            // running beside a priority 3 callee, but waits for one of priority 5 or more.
            if (callers.get(kid) == task && !kid.isFinished() && kid.getPriority() >= task.getPriority())
                return true;
        }
        return false;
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
        final int code = action.getCode();
        final Bundle vars = task.getLocalVars();
        // Results used here: -1 go on, -2 run again later, -3 failed, -4 stop the task, -5
        // skipped, and -6 only from a For with no items. A value of 0 or more is the index of the
        // next action.
        if (!action.isEnabled())
            return new ActionResult(-5);
        // If and Wait Until test the condition themselves; any other action is skipped when false
        if (code != 37 && code != 35 && !testCondition(action, vars))
        {
            Log.debug("E", "condition false, skip action " + code);
            return new ActionResult(-5);
        }
        // The category from ActionSpecs picks the handler. Flow, variable and scene actions are
        // handled here or by SceneWindow, with their boolean outcome turned into -1 or -3; the
        // handler classes build their own ActionResult.
        switch (ActionSpecs.getCategory(code))
        {
        case 105:
            return runFlowAction(task, action, actionIndex, vars);
        case 120:
            // This variable-category code shows a scene and parks the task instead of changing a
            // variable.
            if (code == 595)
                return new ActionResult(showActionScene(action, vars) ? -1 : -3);
            return new ActionResult(runVariableAction(action, vars) ? -1 : -3);
        case 10:
            return AlertActions.run(this, task, action, vars);
        case 15:
            return AppActions.run(this, task, action, vars);
        case 20:
            return AudioActions.run(this, task, action, vars);
        case 30:
            return SettingsActions.run(this, task, action, vars);
        case 40:
            return DisplayActions.run(this, task, action, vars);
        case 45:
            return CryptActions.run(this, task, action, vars);
        case 50:
            return FileActions.run(this, task, action, vars);
        case 52:
            return ImageActions.run(this, task, action, vars);
        case 55:
            return InputActions.run(this, task, action, vars);
        case 65:
            return MediaActions.run(this, task, action, vars);
        case 70:
            return MiscActions.run(this, task, action, vars);
        case 80:
            return NetActions.run(this, task, action, vars);
        case 90:
            return PhoneActions.run(this, task, action, vars);
        case 100:
            return PluginActions.run(this, task, action, vars);
        case 103:
            return ScriptActions.run(this, task, action, vars);
        case 110:
            return PrefActions.run(this, task, action, vars);
        case 125:
            return WidgetActions.run(this, task, action, vars);
        case 102:
            return new ActionResult(SceneWindow.runAction(this, action, vars) ? -1 : -3);
        default:
            // deprecated and third-party categories are not run here: the action fails
            Log.warn("E", "action " + code + " can't run here");
            return new ActionResult(-3);
        }
    }

    // toClose: go to the closing action even when a middle one (Else) comes first
    void skipToAction(ProfileTask task, int openCode, int midCode, int closeCode, boolean toClose)
    {
        // With If at 2, Else at 5 and End If at 8, starting from 2 this lands on 5, or on 8 when
        // toClose is set. No match sends the task past its last action.
        final int end = findBlockEnd(task, task.getActionIndex(), openCode, toClose ? -1 : midCode, closeCode);
        task.setActionIndex(end < 0 ? task.getParamCount() : end);
    }

    // the index of the block's middle or closing action after from, nesting counted; -1 for none
    private static int findBlockEnd(ProfileTask task, int from, int openCode, int midCode, int closeCode)
    {
        // depth counts nested opening actions. Because of the short-circuit &&, the decrement
        // happens only for closing actions, and the test reads depth before decrementing. From
        // If(0), the sequence If(1), End If(2), End If(3) raises depth to 1, brings it back to 0,
        // then matches at 3. Callers pass midCode -1 when no middle action should stop the scan.
        int depth = 0;
        for (int i = from + 1; i < task.getParamCount(); i++)
        {
            final int code = task.getParam(i).getCode();
            if (code == openCode)
                depth++;
            else if (code == closeCode && depth-- == 0)
                return i;
            else if (code == midCode && depth == 0)
                return i;
        }
        return -1;
    }

    // the For whose End For is at index, -1 for none
    private static int findBlockStart(ProfileTask task, int index)
    {
        // Mirrors findBlockEnd, scanning backwards: each End For (40) nests one deeper, and a For
        // (39) at depth 0 is the match.
        int depth = 0;
        for (int i = index - 1; i >= 0; i--)
        {
            final int code = task.getParam(i).getCode();
            if (code == 40)
                depth++;
            else if (code == 39 && depth-- == 0)
                return i;
        }
        return -1;
    }

    private boolean testCondition(Param action, Bundle vars)
    {
        final int op = action.getConditionOp();
        // Op 0 means the action has no condition.
        if (op == 0)
            return true;
        final String lhs = action.getConditionLhs();
        // Both sides go through variable expansion. Whether the left side is a defined variable is
        // also passed to ConditionOps.
        return ConditionOps.test(op, Variables.getVarValue(this, lhs, vars), Variables.getVarValue(this, action.getConditionRhs(), vars),
            Variables.isVarDefined(this, lhs, vars));
    }

    String textArg(Param action, int argIndex, Bundle vars)
    {
        final String text = getArgValue(this, argIndex, action, vars);
        // A null lookup becomes empty text, so callers can test length() without a null check.
        return text == null ? "" : text;
    }

    // an int argument, or the number in the variable it names; dflt when unset or not a number
    static int intArg(Context context, Param action, int argIndex, Bundle vars, int dflt)
    {
        final Argument arg = action.getIntArg(argIndex);
        if (arg.isVariable())
        {
            // A variable whose value does not parse as an integer also yields dflt.
            final Integer value = AppUtils.parseInteger(Variables.getVarValue(context, arg.getVariable(), vars));
            return value == null ? dflt : value.intValue();
        }
        return arg.hasValue() ? arg.getValue() : dflt;
    }

    // ms, seconds, minutes, hours and days in arguments 0 to 4
    private long durationArgs(Param action, Bundle vars)
    {
        // Each unit is nested inside the next. 0 ms, 30 s and 2 min give 1000 × (30 + 60 × 2) =
        // 150000 ms. The long literals keep large day counts from overflowing int.
        return intArg(this, action, 0, vars, 0) + 1000L * (intArg(this, action, 1, vars, 0) + 60L * (intArg(this, action, 2, vars, 0)
            + 60L * (intArg(this, action, 3, vars, 0) + 24L * intArg(this, action, 4, vars, 0))));
    }

    // the task is run again (-2) once the time is up; SLEEP_KEY keeps the loop alive meanwhile
    private ActionResult sleep(ProfileTask task, long until)
    {
        synchronized (lock)
        {
            // Written under lock, since checkWaits reads sleeping under the same lock.
            sleeping.put(task, Long.valueOf(until));
            waitKeys.add(SLEEP_KEY);
        }
        return new ActionResult(-2);
    }

    private ActionResult runFlowAction(ProfileTask task, Param action, int index, Bundle vars)
    {
        // One timestamp serves the whole action, so the wait tests below compare against a single
        // now.
        final long now = System.currentTimeMillis();
        switch (action.getCode())
        {
        case 37:
            // A true condition runs the If branch. A false one jumps past the Else into the else
            // branch, or past End If when there is no Else: with Else at 5 the task goes on at 6.
            if (testCondition(action, vars))
                return new ActionResult(-1);
            return new ActionResult(jumpPast(findBlockEnd(task, index, 37, 43, 38), task));
        case 43:
            // reached from the If branch: on past End If
            return new ActionResult(jumpPast(findBlockEnd(task, index, 37, -1, 38), task));
        case 39:
            return startFor(task, action, index, vars);
        case 40:
            // nextFor returns the For's index to go back to, or -1 to go on after End For.
            return new ActionResult(nextFor(task, index));
        case 135:
            return new ActionResult(findGotoTarget(task, action, vars));
        case 137:
        {
            // A name other than this task's stops every queued task with that name, and the action
            // fails if none was found. An empty name or the task's own name ends this task: -3
            // when argument 0 is set, -4 otherwise.
            final String name = textArg(action, 1, vars);
            if (name.length() > 0 && !name.equals(task.getName()))
                return new ActionResult(stopTasksNamed(name) ? -1 : -3);
            return new ActionResult(action.getBoolArg(0).getValue() ? -3 : -4);
        }
        case 126:
        {
            // Both records are removed under lock, so a second Return in the same callee finds
            // neither and stores nothing.
            final ProfileTask caller;
            final String returnVar;
            synchronized (lock)
            {
                caller = (ProfileTask) callers.remove(task);
                returnVar = (String) returnVars.remove(task);
            }
            // The return value goes into the caller's local variables, not the callee's.
            if (caller != null && returnVar != null)
                Variables.storeVarIn(this, returnVar, textArg(action, 0, vars), true, caller.getLocalVars());
            // With argument 1 set the result is -4; otherwise the task goes on.
            return new ActionResult(action.getBoolArg(1).getValue() ? -4 : -1);
        }
        case 130:
            return performTask(task, action, vars);
        case 30:
        {
            // The start time is kept on the action itself. The first visit records it, and each
            // rerun after -2 measures from there. Resetting it to 0 lets the same action wait
            // afresh the next time it is reached, as inside a loop.
            if (action.getStartTime() == 0L)
                action.setStartTime(now);
            final long end = action.getStartTime() + durationArgs(action, vars);
            if (now < end)
                return sleep(task, end);
            action.setStartTime(0L);
            return new ActionResult(-1);
        }
        case 35:
            if (testCondition(action, vars))
                return new ActionResult(-1);
            // While the condition is false, the task sleeps and rechecks after the given duration,
            // never sooner than 100 ms.
            return sleep(task, now + Math.max(100L, durationArgs(action, vars)));
        default:
            // End If, End For outside a loop, Anchor
            return new ActionResult(-1);
        }
    }

    // just past the block action at end; past the task's last action when there is none
    private static int jumpPast(int end, ProfileTask task)
    {
        return end < 0 ? task.getParamCount() : end + 1;
    }

    // the variable in argument 0 takes each item of argument 1 in turn: comma separated, where
    // a:b or a:b:step is a range
    private ActionResult startFor(ProfileTask task, Param action, int index, Bundle vars)
    {
        final String var = getVarNameArg(action, 0, vars);
        if (var == null)
            return new ActionResult(-3);
        final List items = new ArrayList(); // String
        final String text = textArg(action, 1, vars);
        // Empty text is tested first because "".split(",") would yield one empty item.
        for (String item: text.length() == 0 ? new String [0] : text.split(","))
        {
            // "1:5" gives 1 to 5, and "10:1:3" gives 10, 7, 4, 1. Plain "a", "7", "1:x", "1:2:3:4"
            // and any zero or negative step are kept as one untrimmed text item.
            final String [] range = item.trim().split(":");
            final Integer from = range.length >= 2 ? AppUtils.parseInteger(range [0]) : null;
            final Integer to = range.length >= 2 ? AppUtils.parseInteger(range [1]) : null;
            final Integer step = range.length == 3 ? AppUtils.parseInteger(range [2]) : Integer.valueOf(1);
            if (from == null || to == null || step == null || range.length > 3 || step.intValue() <= 0)
                items.add(item);
            else if (from.intValue() <= to.intValue())
                for (int i = from.intValue(); i <= to.intValue(); i += step.intValue())
                    items.add(String.valueOf(i));
            else
                for (int i = from.intValue(); i >= to.intValue(); i -= step.intValue())
                    items.add(String.valueOf(i));
        }
        if (items.isEmpty())
            return new ActionResult(-6);
        // The state is keyed by the For's action index and holds the item list and the current
        // position, starting at 0; the first item is stored at once.
        getForLoops(task).put(Integer.valueOf(index), new Object [] { items, Integer.valueOf(0) });
        Variables.storeVarIn(this, var, (String) items.get(0), true, vars);
        return new ActionResult(-1);
    }

    // End For: the next item and back to the For (the loop then resumes after it), or on
    private int nextFor(ProfileTask task, int index)
    {
        // Matches this End For to its For by nesting.
        final int forIndex = findBlockStart(task, index);
        // state is null when no For matches or its loop has already ended; -1 then just moves on.
        final Object [] state = forIndex < 0 ? null : (Object []) getForLoops(task).get(Integer.valueOf(forIndex));
        if (state == null)
            return -1;
        final List items = (List) state [0];
        final int next = ((Integer) state [1]).intValue() + 1;
        final String var = getVarNameArg(task.getParam(forIndex), 0, task.getLocalVars());
        // Past the last item, or when the variable no longer resolves, the state is dropped and
        // the task goes on after End For.
        if (next >= items.size() || var == null)
        {
            getForLoops(task).remove(Integer.valueOf(forIndex));
            return -1;
        }
        state [1] = Integer.valueOf(next);
        Variables.storeVarIn(this, var, (String) items.get(next), true, task.getLocalVars());
        return forIndex;
    }

    private Map getForLoops(ProfileTask task)
    {
        // Created lazily under lock; refreshQueue drops the whole map with its task.
        synchronized (lock)
        {
            Map loops = (Map) forLoops.get(task);
            if (loops == null)
                forLoops.put(task, loops = new HashMap());
            return loops;
        }
    }

    // type 0: to the action number in argument 1; otherwise to the action labelled argument 2
    private int findGotoTarget(ProfileTask task, Param action, Bundle vars)
    {
        // Argument 1 counts actions from 1, so 1 is index 0, and values below 1 clamp to the first
        // action.
        if (intArg(this, action, 0, vars, 0) == 0)
            return Math.max(0, intArg(this, action, 1, vars, 1) - 1);
        final String label = textArg(action, 2, vars);
        // The first action with a matching label wins.
        for (int i = 0; i < task.getParamCount(); i++)
            if (label.equals(task.getParam(i).getLabel()))
                return i;
        Log.warn("E", "goto: no action labelled " + label);
        return -3;
    }

    private boolean stopTasksNamed(String name)
    {
        boolean found = false;
        synchronized (lock)
        {
            // Every queued task with that name is stopped, including finished ones still held in
            // the queue.
            for (Object o: queue)
                if (name.equals(((ProfileTask) o).getName()))
                {
                    ((ProfileTask) o).stop(false);
                    found = true;
                }
        }
        return found;
    }

    // Perform Task: a copy of the named task, with its priority, %par1, %par2 and the variable
    // for its Return value; the loop starts it. Argument 1 stops the caller.
    private ActionResult performTask(ProfileTask task, Param action, Bundle vars)
    {
        // Without an active SceneManager no task can be found, and the action fails.
        final SceneManager data = SceneManager.getActiveInstance(this);
        final ProfileTask stored = data == null ? null : data.getTaskByName(textArg(action, 0, vars));
        if (stored == null)
        {
            Log.warn("E", "perform task: no task " + textArg(action, 0, vars));
            return new ActionResult(-3);
        }
        // A copy runs, so the stored task is left untouched.
        final ProfileTask callee = stored.copy();
        // When argument 2 is unset, the callee gets the caller's own priority.
        callee.setPriority(intArg(this, action, 2, vars, task.getPriority()));
        // Arguments 3 and 4 become %par1 and %par2; an empty value sets nothing.
        for (int i = 1; i <= 2; i++)
        {
            final String par = textArg(action, i + 2, vars);
            if (par.length() > 0)
                ProfileTask.putLocalVar(callee.getLocalVars(), "%par" + i, par);
        }
        final boolean stopCaller = action.getBoolArg(1).getValue();
        synchronized (lock)
        {
            // Recorded before the callee is queued, so refreshQueue counts it as the caller's kid
            // and a Return can find its caller.
            callers.put(callee, task);
            // Argument 5 names the variable for the callee's Return value; only a valid name is
            // kept.
            final String returnVar = action.getStringArg(5).hasValue() ? getVarNameArg(action, 5, vars) : null;
            if (returnVar != null)
                returnVars.put(callee, returnVar);
        }
        final ActionResult result = new ActionResult(stopCaller ? -4 : -1);
        result.taskToCall = callee;
        return result;
    }

    // the variable actions (category 120); false when the action fails
    private boolean runVariableAction(Param action, Bundle vars)
    {
        final int code = action.getCode();
        final String raw = action.getStringArg(0).getValue();
        // This code uses the raw argument text, so it runs before the name resolution below.
        if (code == 549 && raw != null)
        {
            Variables.clearVars(this, raw, action.getBoolArg(1).getValue(), false, true, vars);
            return true;
        }
        final String name = getVarNameArg(action, 0, vars);
        if (name == null)
        {
            Log.warn("E", "no variable name: " + raw);
            return false;
        }
        // The current value, null when the variable is unset; several branches below fail on null.
        final String value = Variables.getValueIn(this, name, vars);
        String result;
        switch (code)
        {
        // Argument 1 is the new text. Argument 2 evaluates it with Calculator, and argument 3
        // appends it to the old value. Appending to an unset variable just sets it.
        case 547:
        {
            result = textArg(action, 1, vars);
            if (action.getBoolArg(2).getValue())
                result = Calculator.evaluate(result);
            if (action.getBoolArg(3).getValue() && value != null)
                result = value + result;
            break;
        }
        case 888:
        case 890:
        {
            // An unset variable counts as 0; a value that is not an integer fails the action.
            final Integer old = value == null ? Integer.valueOf(0) : AppUtils.parseInteger(value);
            if (old == null)
                return false;
            final int by = intArg(this, action, 1, vars, 1);
            // 888 adds the amount and 890 subtracts it; the amount defaults to 1.
            int now = old.intValue() + (code == 888 ? by : -by);
            // Wrap Around: past the limit the count starts again at 0
            final int wrap = code == 888 ? intArg(this, action, 2, vars, 0) : 0;
            // With wrap 10, adding 3 to 9 gives 12, which becomes (12 - 11) % 11 = 1, so 10 is the
            // last value before 0. Only adding wraps.
            if (wrap > 0 && now > wrap)
                now = (now - wrap - 1) % (wrap + 1);
            result = String.valueOf(now);
            break;
        }
        case 545:
        {
            final int min = intArg(this, action, 1, vars, 0);
            final int max = intArg(this, action, 2, vars, 0);
            if (max < min)
                return false;
            // The span is computed as long, so max - min + 1 cannot overflow int. With min 1 and
            // max 6, min is added to a value from 0 to 5.
            result = String.valueOf(min + (int) (Math.random() * ((long) max - min + 1)));
            break;
        }
        case 590:
        {
            if (value == null)
                return false;
            final String splitter = textArg(action, 1, vars);
            // With no splitter, the trimmed value splits on runs of whitespace. Otherwise it
            // splits on the literal splitter, and limit -1 keeps empty parts: "a,,b" split on ","
            // gives "a", "" and "b".
            final String [] parts = splitter.length() == 0 ? value.trim().split("\\s+") : value.split(Pattern.quote(splitter), -1);
            // Parts are stored as name1, name2 and so on, numbered from 1.
            for (int i = 0; i < parts.length; i++)
                Variables.storeVarIn(this, name + (i + 1), parts [i], true, vars);
            // Argument 2 then passes the source name to clearVars.
            if (action.getBoolArg(2).getValue())
                Variables.clearVars(this, name, false, false, true, vars);
            return true;
        }
        case 592:
        {
            final StringBuilder joined = new StringBuilder();
            // findBound gives the highest index to try. Missing items are skipped and the joiner
            // goes only between present ones, so items 1 and 3 joined with "-" give "a-c".
            final int max = Variables.findBound(this, name, -6, vars);
            for (int i = 1; i <= max; i++)
            {
                final String item = Variables.getValueIn(this, name + i, vars);
                if (item != null)
                    joined.append(joined.length() == 0 ? "" : textArg(action, 1, vars)).append(item);
            }
            // Argument 2 then passes the array name to removeMatchingVars.
            if (action.getBoolArg(2).getValue())
                Variables.removeMatchingVars(this, name, vars);
            result = joined.toString();
            break;
        }
        case 597:
        {
            if (value == null)
                return false;
            // The start (argument 1) counts from 1, and argument 2 is the length. "abcdef" with
            // start 2 and length 3 gives "bcd". With argument 3 set an overlong length is cut at
            // the end of the text; otherwise it fails the action.
            final int from = intArg(this, action, 1, vars, 1) - 1;
            int end = from + intArg(this, action, 2, vars, 1);
            if (end > value.length() && action.getBoolArg(3).getValue())
                end = value.length();
            // from > end catches a negative length, and from < 0 a start below 1.
            if (from < 0 || from > end || end > value.length())
                return false;
            return storeResult(action, 4, name, value.substring(from, end), vars);
        }
        case 598:
            // An unset variable is searched as empty text.
            return searchReplace(action, name, value == null ? "" : value, vars);
        case 596:
        {
            if (value == null)
                return false;
            // Argument 1 picks a function by its position in ActionSpecs.conversionFunctions; the
            // result goes to argument 2's variable or back into the source.
            result = convert(ActionSpecs.conversionFunctions [intArg(this, action, 1, vars, 0)], value);
            if (result == null)
                return false;
            return storeResult(action, 2, name, result, vars);
        }
        case 355:
            Variables.insertListItem(this, name, intArg(this, action, 1, vars, 1), textArg(action, 2, vars), action.getBoolArg(3).getValue(), vars);
            return true;
        case 356:
        {
            // An unset or empty argument 2 passes null as the destination to deleteListItem.
            final String dst = action.getStringArg(2).hasValue() && action.getStringArg(2).getValue().length() > 0 ? getVarNameArg(action, 2, vars) : null;
            Variables.deleteListItem(this, name, intArg(this, action, 1, vars, 1), dst, vars);
            return true;
        }
        case 357:
            Variables.removeMatchingVars(this, name, vars);
            return true;
        default:
            Log.warn("E", "unknown variable action " + code);
            return false;
        }
        // Only the branches that break (set, add or subtract, random, join) reach this store; the
        // others have already stored a value or failed.
        if (result == null)
            return false;
        Variables.storeVarIn(this, name, result, true, vars);
        return true;
    }

    // group name -> the name of the scene last shown for it
    private static final Map groupScenes = new HashMap(); // String -> String

    // The action's built-in scene (or the user scene named in its scene argument) is shown and
    // its group opened: the loop parks the task until the scene ends (endWait).
    boolean showActionScene(Param action, Bundle vars)
    {
        // getSettingType is used as the index of the scene argument.
        final int argIndex = ActionSpecs.getSettingType(action.getCode());
        final SceneManager data = SceneManager.getActiveInstance(this);
        final String userScene = textArg(action, argIndex, vars);
        // a built-in scene made before is used again, as the store keeps it
        Scene scene = data.getSceneByName(userScene.length() > 0 ? userScene : ActionSpecs.getGroupNameFor(action.getCode(), argIndex));
        // Only a missing built-in scene is created and added. A named user scene that does not
        // exist fails the action.
        if (scene == null && userScene.length() == 0)
        {
            scene = ActionSpecs.createSceneFor(this, action.getCode(), argIndex);
            data.addScene(scene, -1);
        }
        if (scene == null)
            return false;
        final String name = scene.getName();
        // The action's arguments are applied to the scene every time, whether it is new or reused.
        ActionSpecs.applyToScene(this, data, scene, action, argIndex, vars);
        // the task waits on the action's group, for which a user's own scene may stand
        final String group = ActionSpecs.getGroupNameFor(action.getCode(), argIndex);
        synchronized (groupScenes)
        {
            // Maps the group to the scene actually shown; getGroupFor and getSceneFor read this
            // mapping.
            groupScenes.put(group, name);
        }
        // The group is opened before the show is posted, so any end signal from the scene finds it
        // open.
        waitKeys.add("Scene Group " + group);
        // Showing is posted to the main-thread handler, since this code is reached from
        // executeAction.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                SceneWindow.show(ExecuteService.this, name, OverlayMode.Dialog, 100, 100);
            }
        });
        return true;
    }

    // into the variable of argument resultArg when given, else back into name
    private boolean storeResult(Param action, int resultArg, String name, String result, Bundle vars)
    {
        final String raw = action.getStringArg(resultArg).getValue();
        // An empty or unset result argument writes back into name. A non-empty one that is not a
        // valid variable name fails.
        final String dst = raw == null || raw.length() == 0 ? name : getVarNameArg(action, resultArg, vars);
        if (dst == null)
            return false;
        Variables.storeVarIn(this, dst, result, true, vars);
        return true;
    }

    // Search Replace: regex in argument 1, ignore case (2), multi line (3), one match only (4),
    // matches into the array of argument 5, replace (6) with argument 7
    private boolean searchReplace(Param action, String name, String value, Bundle vars)
    {
        final Pattern pattern;
        try
        {
            // An invalid pattern fails the action after its syntax error is logged.
            pattern = Pattern.compile(textArg(action, 1, vars), (action.getBoolArg(2).getValue() ? Pattern.CASE_INSENSITIVE : 0)
                | (action.getBoolArg(3).getValue() ? Pattern.MULTILINE : 0));
        }
        catch (PatternSyntaxException e)
        {
            Log.warn("E", "search replace: " + e.getMessage());
            return false;
        }
        final boolean once = action.getBoolArg(4).getValue();
        final String raw = action.getStringArg(5).getValue();
        final String matchVar = raw == null || raw.length() == 0 ? null : getVarNameArg(action, 5, vars);
        if (matchVar != null)
        {
            // removeMatchingVars runs on the match array before new matches are stored from 1.
            Variables.removeMatchingVars(this, matchVar, vars);
            final Matcher m = pattern.matcher(value);
            // find() runs first, then the loop continues only while n is 1 or once is off, so with
            // once set only the first match is stored.
            for (int n = 1; m.find() && (n == 1 || !once); n++)
                Variables.storeVarIn(this, matchVar + n, m.group(), true, vars);
        }
        if (action.getBoolArg(6).getValue())
        {
            final Matcher m = pattern.matcher(value);
            // quoteReplacement makes $ and \ literal, so group references such as $1 are not
            // expanded.
            final String with = Matcher.quoteReplacement(textArg(action, 7, vars));
            // The result replaces the source variable's value; an unset source was searched as
            // empty text.
            Variables.storeVarIn(this, name, once ? m.replaceFirst(with) : m.replaceAll(with), true, vars);
        }
        return true;
    }

    // Variable Convert by ActionSpecs.conversionFunctions name; null when value doesn't fit
    static String convert(String function, String value)
    {
        try
        {
            // Any parse or format error is caught below and gives null, which fails the action.
            switch (function)
            {
            // "2048" bytes gives "2", since number prints whole results without decimals.
            case "byteToKbyte": return scaled(value, 1.0 / 1024);
            case "byteToMbyte": return scaled(value, 1.0 / (1024 * 1024));
            case "byteToGbyte": return scaled(value, 1.0 / (1024 * 1024 * 1024));
            // Parses text in DATE_FORMAT in the default time zone and returns whole seconds.
            case "datetimeToSec": return String.valueOf(new SimpleDateFormat(DATE_FORMAT).parse(value).getTime() / 1000);
            case "secToDatetime": return new SimpleDateFormat(DATE_FORMAT).format(new Date(Long.parseLong(value.trim()) * 1000));
            case "secToDatetimeM": return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(Long.parseLong(value.trim()) * 1000));
            case "secToDatetimeL": return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(Long.parseLong(value.trim()) * 1000));
            case "htmlToText": return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString();
            // 100 gives 212.
            case "celsToFahr": return number(Double.parseDouble(value) * 9 / 5 + 32);
            case "fahrToCels": return number((Double.parseDouble(value) - 32) * 5 / 9);
            case "centToInch": return scaled(value, 1 / 2.54);
            case "inchToCent": return scaled(value, 2.54);
            case "metreToFeet": return scaled(value, 1 / 0.3048);
            case "feetToMetre": return scaled(value, 0.3048);
            case "kgToPound": return scaled(value, 1 / 0.45359237);
            case "poundToKg": return scaled(value, 0.45359237);
            case "kmToMile": return scaled(value, 1 / 1.609344);
            case "mileToKm": return scaled(value, 1.609344);
            case "urlDecode": return URLDecoder.decode(value, "UTF-8");
            case "urlEncode": return URLEncoder.encode(value, "UTF-8");
            case "binToDec": return String.valueOf(Long.parseLong(value.trim(), 2));
            case "decToBin": return Long.toBinaryString(Long.parseLong(value.trim()));
            case "hexToDec": return String.valueOf(Long.parseLong(value.trim(), 16));
            case "decToHex": return Long.toHexString(Long.parseLong(value.trim()));
            case "base64encode": return Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
            case "base64decode": return new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
            case "toMd5": return digest("MD5", value);
            case "toSha1": return digest("SHA-1", value);
            case "toLowerCase": return value.toLowerCase();
            case "toUpperCase": return value.toUpperCase();
            // Only the first character is upper-cased; the rest are left as they are.
            case "toUpperCaseFirst": return value.length() == 0 ? value : value.substring(0, 1).toUpperCase() + value.substring(1);
            default: return null;
            }
        }
        catch (Exception e)
        {
            Log.warn("E", "convert " + function + ": " + e);
            return null;
        }
    }

    private static final String DATE_FORMAT = "MM-dd-yyyy HH.mm";

    private static String scaled(String value, double factor)
    {
        return number(Double.parseDouble(value.trim()) * factor);
    }

    // at most two decimals, none for whole numbers
    private static String number(double d)
    {
        // Rounds to two places, so 3.14159 becomes "3.14". A whole result such as 5.0 prints as
        // "5" through the long cast.
        final double r = Math.round(d * 100) / 100.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
    }

    private static String digest(String algorithm, String value) throws Exception
    {
        final StringBuilder hex = new StringBuilder();
        // Each byte is masked to 0–255 and printed as two lowercase hex digits, giving two
        // characters per digest byte.
        for (byte b: MessageDigest.getInstance(algorithm).digest(value.getBytes("UTF-8")))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    // a pause that new work or a finished wait group ends early
    void pause(long ms)
    {
        synchronized (pauseLock)
        {
            try
            {
                // wait releases pauseLock while waiting, so wake can notify, and it returns after
                // ms or on notifyAll, whichever comes first. A value of 0 would wait until
                // notified; checkWaits passes only positive values.
                pauseLock.wait(ms);
            }
            catch (InterruptedException e)
            {
                // An interruption just ends the pause early.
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

    // nothing to run, but wait groups are open: give them time, up to the first Wait's end
    void checkWaits()
    {
        long ms = 200L;
        synchronized (lock)
        {
            // A sleeper due in 50 ms cuts the pause to 50 ms. One already due brings ms to 0 or
            // below, so there is no pause at all.
            for (Object o: sleeping.values())
                ms = Math.min(ms, ((Long) o).longValue() - System.currentTimeMillis());
        }
        if (ms > 0)
            pause(ms);
    }

    boolean isStillWaiting(String group)
    {
        // waitKeys is a synchronized set, so this read takes no other lock.
        return waitKeys.contains(group);
    }

    void clearWait(String group)
    {
        waitKeys.remove(group);
        // The wake ends the loop's pause at once, so the parked task resumes without waiting out
        // the timeout.
        wake();
    }

    // a wait group has ended (a scene closed ...): its parked task goes on
    static void endWait(String group)
    {
        // With no live service the end is ignored.
        final ExecuteService service = running;
        if (service != null)
            service.clearWait(group);
    }

    // the action group (Popup, Enter Key ...) that a scene was last shown for; else its own name
    static String getGroupFor(String scene)
    {
        synchronized (groupScenes)
        {
            // A reverse lookup by scene name. If a scene was shown for several groups, whichever
            // the HashMap yields first is returned.
            for (Iterator it = groupScenes.entrySet().iterator(); it.hasNext(); )
            {
                final Map.Entry shown = (Map.Entry) it.next();
                if (scene.equals(shown.getValue()))
                    return (String) shown.getKey();
            }
        }
        return scene;
    }

    // the scene shown for an action's group (Popup, Enter Key ...): the user's own or the built-in one
    static String getSceneFor(String group)
    {
        synchronized (groupScenes)
        {
            return groupScenes.containsKey(group) ? (String) groupScenes.get(group) : group;
        }
    }

    boolean isTtsFinished()
    {
        // A missing speech object counts as finished.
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
        // Text that resolves but fails isVarName also gives null.
        return (name != null && Variables.isVarName(name)) ? name : null;
    }

    static String getArgValue(Context context, int argIndex, Param action, Bundle localVars)
    {
        // The argument text with variables replaced; a null result is left to callers such as
        // textArg.
        return Variables.getVarValue(context, action.getStringArg(argIndex).getValue(), localVars);
    }

    // flags: 8 when the caller waits for the task
    // The task joins the queue at the running loop's next pass, or the service starts for it.
    static void startTask(Context context, ProfileTask task, int flags, int sourceId, Bundle extras, Intent cause, Bundle localVars)
    {
        Log.debug("E", "start task " + task.getDisplayName() + " flags " + flags);
        // Run info is set before the task is added to starts, so the loop never sees the task
        // without its flags.
        task.setRunInfo(flags, sourceId, extras);
        // Given variables are copied into the task's own bundle; passing that same bundle skips
        // the copy.
        if (localVars != null && localVars != task.getLocalVars())
            task.getLocalVars().putAll(localVars);
        synchronized (starts)
        {
            starts.add(task);
        }
        // a task that the loop itself starts (Perform Task) joins at once, so its caller sees the kid
        final ExecuteService service = running;
        if (service != null && Thread.currentThread() == service.loopThread)
            service.refreshQueue();
        // Called on every start. Each call reaches onStartCommand, which posts runPending to start
        // or wake the loop.
        context.startService(new Intent(context, ExecuteService.class));
    }

    // loose actions run at once as a temporary task (action editor test, scene menu)
    static void runActions(Context context, Param [] actions, int priority, boolean uiMode)
    {
        // The actions are appended in order to the temporary task from SceneManager, which is then
        // started with flags 0 and source -1.
        final ProfileTask task = SceneManager.newTempTask();
        task.getParams().addAll(Arrays.asList(actions));
        task.setPriority(priority);
        Log.debug("E", "run " + actions.length + " actions, ui " + uiMode);
        startTask(context, task, 0, -1, null, null, null);
    }

    // an editor that a task opened (Run Action) holds it on "Proxy Group" until it closes
    static void onEditorClosed(Context context)
    {
        // Does nothing while no proxy is running. Otherwise it reports OK with no data, which
        // clears "Proxy Group".
        if (isProxyRunning())
            setProxyResult(ProxyResult.OK, null);
    }

    // names of the running tasks, comma separated; null for none
    static String getRunningTaskNames()
    {
        final ExecuteService service = running;
        if (service == null)
            return null;
        final StringBuilder names = new StringBuilder();
        // Reads the queue under the service's lock; finished tasks still held in the queue are
        // listed too.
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

    // an action that needs an activity hands it to ProxyTransparent, or starts its own (Run Action:
    // the editor); its task parks on "Proxy Group"
    void startProxy(Intent intent)
    {
        synchronized (proxyLock)
        {
            // Result and data are cleared first, so a stale result is never read for this run.
            proxyResult = null;
            proxyData = null;
            proxyRunning = true;
        }
        // The group is opened before the activity starts, so a quick setProxyResult always finds
        // it open to clear.
        waitKeys.add("Proxy Group");
        // An intent with no component is retargeted to ProxyTransparent. FLAG_ACTIVITY_NEW_TASK is
        // required when an activity is started from a Service.
        startActivity((intent.getComponent() == null ? intent.setClass(this, ProxyTransparent.class) : intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // the proxy activity has ended: the task parked on "Proxy Group" goes on with the result
    static void setProxyResult(ProxyResult result, Bundle data)
    {
        synchronized (proxyLock)
        {
            proxyResult = result;
            proxyData = data;
            // The fields are set before the group is cleared, so the resumed task reads the final
            // result.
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
            Keyguard.disable(service, tag);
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
            // One player is reused across files and reset before each new data source.
            if (player == null)
                player = newPlayer();
            while (playList != null && playIndex < playList.length)
            {
                // playIndex advances before each attempt, so a file that fails is skipped for good
                // and the next call starts after the file now playing.
                final File file = playList [playIndex++];
                try
                {
                    player.reset();
                    player.setDataSource(file.getPath());
                    player.prepare();
                    player.start();
                    // Reached only after a successful start.
                    Variables.setReportTitle(this, file.getName(), true);
                    return;
                }
                catch (IOException | IllegalStateException e)
                {
                    Log.warn("E", "playNextInDir: skip " + file + ": " + e);
                }
            }
            Log.debug("E", "playNextInDir: end of " + playingDir);
            // Reached when the list is used up or null; everything is released and cleared, so the
            // next play starts fresh.
            player.release();
            player = null;
            playingDir = null;
            playList = null;
        }
    }
}
