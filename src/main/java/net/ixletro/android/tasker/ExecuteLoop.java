/*
 * Runs the service's task-execution loop on whatever thread starts it, repeating until idle exit
 * succeeds or the service's stopping flag is set. Each pass refreshes the queue and picks the next
 * task under service.lock. With no task, it checks waits, unfinished TTS and fix work, and finally
 * tries to stop the service, giving up after repeated idle tries. With a task, it runs the current
 * action, maps the result's nextAction onto advancing, repeating, stopping or jumping, logs it,
 * and may start a called task. Every pass then resolves finished waits in waitingTasks, applying
 * scene or proxy outcomes to the waiting task.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;

import java.util.regex.Pattern;

final class ExecuteLoop
    implements Runnable
{
    final ExecuteService service;

    ExecuteLoop(ExecuteService executeservice)
    {
        super();
        service = executeservice;
    }

    @Override
    public final void run()
    {
        // Set only in the idle branch, when tryStopSelf succeeds or the idle counter passes five.
        boolean alldone = false;
        // Counts consecutive idle passes in which tryStopSelf failed, and any executed action
        // resets it. Failures 1 to 5 each pause 100 ms, and the sixth ends the loop, so the loop
        // gives up after about half a second.
        int qcount = 0;
        Log.debug("E", "run");
        while (!alldone && !service.stopping)
        {
            ProfileTask currentTask;
            // Seeded with the current start id so it still holds a value if refreshQueue or
            // chooseNextTask throws.
            int nextTaskId = service.lastStartId;
            try
            {
                service.refreshQueue();
                // The task choice and the read of lastStartId share one lock, so no other holder
                // of service.lock can change lastStartId between them.
                synchronized (service.lock)
                {
                    currentTask = service.chooseNextTask();
                    nextTaskId = service.lastStartId;
                }
            }
            catch (Exception exception)
            {
                // Any failure while refreshing or choosing clears the whole queue and makes this
                // pass idle. The message records whether the service was already stopping.
                service.handleException(1, (new StringBuilder("ttl: ")).append(service.stopping).toString(), exception);
                service.clearQueue();
                currentTask = null;
            }
            if (currentTask == null)
            {
                try
                {
                    Log.debug("E", "nothing chosen, check exit");
                    // Idle checks run in a fixed order: outstanding waits first, then unfinished
                    // TTS (200 ms pause), then unfinished fix (1000 ms pause). The service tries
                    // to stop only when nothing is pending.
                    if (!service.waitKeys.isEmpty())
                    {
                        service.checkWaits();
                    } else
                    if (!service.isTtsFinished())
                    {
                        Log.debug("E", "TTS (continued) not finished, wait a little");
                        service.pause(200L);
                    } else
                    if (!service.isFixFinished())
                    {
                        Log.debug("E", "Fix (continued) not finished, wait a little");
                        service.pause(1000L);
                    } else
                    if (service.getPendingCount() == 0)
                    {
                        // A false result keeps the loop running, and the next pass retries after
                        // the same idle checks.
                        alldone = service.tryStopSelf(service.lastStartId);
                        Log.debug("E", (new StringBuilder("stopSelf: ")).append(service.lastStartId).append(" alldone: ").append(alldone).append(" qcount: ").append(qcount).toString());
                        if (!alldone)
                        {
                            qcount++;
                            if (qcount > 5)
                            {
                                Log.debug("E", "no intents arrived for half a second, stop");
                                alldone = true;
                            } else
                            {
                                service.pause(100L);
                            }
                        }
                    }
                }
                catch (Exception exception)
                {
                    // Failures in the idle checks are reported, and the loop simply continues with
                    // the next pass.
                    service.handleException(10, "checkExit", exception);
                }
            } else
            {
                Log.debug("E", (new StringBuilder("execute task: ")).append(currentTask.getDisplayName()).toString());
                // The start time is set only for the task's first executed action, because later
                // passes see a non-zero value.
                if (currentTask.getStartTime() == 0L)
                    currentTask.setStartTime(System.currentTimeMillis());
                // Publishes the running task's id into variable slot 74 before its action runs.
                Variables.setVarByIndex(service, 74, Integer.toString(currentTask.getId()));
                // Captured before execution because the result handling below moves the task's
                // action index, while the run log must name the action that actually ran.
                int actionIndex = currentTask.getActionIndex();
                Param param = currentTask.getCurrentAction();
                RunStatus status;
                // The status starts from the action's enabled flag, and only the -3 case below
                // replaces it.
                if (param.isEnabled())
                {
                    status = RunStatus.OK;
                } else
                {
                    status = RunStatus.Disabled;
                }
                try
                {
                    ActionResult result = service.executeAction(currentTask, param, currentTask.getActionIndex(), nextTaskId);
                    // Negative nextAction values are control codes. Any other value is the action
                    // index to continue at.
                    switch (result.nextAction)
                    {
                    case -6: 
                        // -6 calls skipToAction with action codes 39 and 40, then advances one
                        // step further.
                        service.skipToAction(currentTask, 39, -1, 40, true);
                        currentTask.advance();
                        break;

                    // -3 stops the task with an error only if the action's stopOnError is set.
                    // Otherwise it records ErrIgnore.
                    case -3: 
                        Log.debug("E", "result: stop task (error)");
                        if (param.stopOnError())
                        {
                            status = RunStatus.Err;
                            currentTask.stop(true);
                            break;
                        }
                        Log.debug("E", "action doesn't want stop on error");
                        status = RunStatus.ErrIgnore;
                        // falls through: an ignored error continues like a plain ok

                    case -5: 
                        // -5 advances without consulting wait keys, unlike -1.
                        Log.debug("E", "result: ok (ignore wait)");
                        currentTask.advance();
                        break;

                    case -4: 
                        // -4 ends the task without marking an error.
                        Log.debug("E", "result: stop task no error");
                        currentTask.stop(false);
                        break;

                    case -2: 
                        // -2 leaves the action index unchanged, so the same action runs again on a
                        // later pass.
                        Log.debug("E", "result: do again");
                        break;

                    case -1: 
                        Log.debug("E", "result: ok");
                        // For -1 the action may name a wait group. The task is parked in
                        // waitingTasks under that name only if waitKeys already holds the group;
                        // otherwise it advances. A parked task is not advanced here; the
                        // wait-resolution block below advances it once the group finishes.
                        String groupName = ActionSpecs.getActionLabel(service, param, currentTask.getLocalVars(), currentTask.getSourceId());
                        if (groupName == null)
                        {
                            Log.debug("E", "no wait key, next action");
                            currentTask.advance();
                        } else
                        if (!service.waitKeys.contains(groupName))
                        {
                            Log.warn("E", (new StringBuilder("no wait data for ")).append(groupName).toString());
                            currentTask.advance();
                        } else
                        {
                            service.waitingTasks.put(groupName, currentTask);
                        }
                        break;

                    default:
                        // A backward jump clears start times from the current index down to just
                        // above the target. Example: current 7, target 3 clears 7, 6, 5 and 4,
                        // then clears 3 as well unless its code is 39, in which case execution
                        // resumes at 4. A forward jump sets the index with nothing cleared.
                        int nextId = currentTask.getActionIndex();
                        int target = result.nextAction;
                        if (target < nextId)
                        {
                            for (int i = nextId; i > target; i--)
                                currentTask.getParam(i).setStartTime(0L);

                            Param dest = currentTask.getParam(target);
                            if (dest.getCode() != 39)
                                dest.setStartTime(0L);
                            else
                                target = result.nextAction + 1;
                        }
                        currentTask.setActionIndex(target);
                        break;
                    }
                    // Logged after the index moved, but with the index and status captured before
                    // execution.
                    RunLog.logAction(service, service.settings, currentTask, actionIndex, param, status);
                    if (result.substitute != null)
                    {
                        Log.debug("E", "do substitute action");
                        // The substitute is placed at the task's new current index, that is, after
                        // the result handling above.
                        currentTask.substituteAction(result.substitute, currentTask.getActionIndex());
                    }
                    if (result.taskToCall != null)
                    {
                        ProfileTask callee = result.taskToCall;
                        // sameProject holds when the callee's priority is not lower than the
                        // caller's. Only then is the caller's kid count compared around startTask,
                        // and if no kid was added the loop pauses one second.
                        boolean sameProject = callee.getPriority() >= currentTask.getPriority();
                        int taskCountBefore = 0;
                        if (sameProject)
                            taskCountBefore = currentTask.getKidCount();
                        int callFlags = 0;
                        // Blocking callers start the callee with flag 8, and non-blocking callers
                        // with no flags.
                        if (currentTask.isBlocking())
                            callFlags = 0 | 8;
                        // The callee gets the caller's source id and extras. Local variables are
                        // passed only when the callee has its own.
                        ExecuteService.startTask(service, callee, callFlags, currentTask.getSourceId(), currentTask.getExtras(), null, callee.hasLocalVars() ? callee.getLocalVars() : null);
                        if (sameProject && currentTask.getKidCount() == taskCountBefore)
                        {
                            Log.debug("E", "kid not arrived yet, wait");
                            service.pause(1000L);
                        }
                    }
                    // A handled action resets the idle counter, so the idle exit needs a fresh run
                    // of failed stop attempts.
                    qcount = 0;
                }
                catch (Exception exception)
                {
                    // On any failure the action is logged as Exception. If the proxy is no longer
                    // running, the Proxy Group wait is cleared, and the task is stopped with an
                    // error.
                    RunLog.logAction(service, service.settings, currentTask, actionIndex, param, RunStatus.Exception);
                    service.handleException(5, "call", exception);
                    if (!ExecuteService.isProxyRunning())
                        service.clearWait("Proxy Group");
                    if (currentTask != null)
                        currentTask.stop(true);
                    qcount = 0;
                }
            }

            // Wait resolution runs on every pass, busy or idle, under service.lock.
            synchronized (service.lock)
            {
                if (service.waitingTasks == null)
                {
                    Log.warn("E", "null wait tasks");
                } else
                if (service.waitingTasks.size() > 0)
                {
                    // Keys are copied to an array first because entries are removed from
                    // waitingTasks inside the loop.
                    Object keysArray[] = service.waitingTasks.keySet().toArray();
                    int keyCount = keysArray.length;
                    for (int keyIndex = 0; keyIndex < keyCount; keyIndex++)
                    {
                        String groupName = (String)keysArray[keyIndex];
                        // Each group has its own try, so a failure for one key still lets the
                        // others be processed. The failed entry stays in the map because removal
                        // comes last.
                        try
                        {
                            ProfileTask waitTask = (ProfileTask)service.waitingTasks.get(groupName);
                            if (waitTask != null)
                                if (service.isStillWaiting(groupName))
                                {
                                    Log.debug("E", (new StringBuilder("still waiting for ")).append(groupName).append(": ").append(waitTask.getDisplayName()).toString());
                                } else
                                {
                                    Log.debug("E", (new StringBuilder("finished waiting for ")).append(groupName).append(" (task ").append(waitTask.getDisplayName()).append(")").toString());
                                    // A scene group carries the scene name after the "Scene Group
                                    // " prefix. Its hide variables decide the outcome: back or
                                    // cancel stops the task without error, while accept may store
                                    // a result for the enter-key, lock or variable-query groups.
                                    if (groupName.startsWith("Scene Group "))
                                    {
                                        // Pattern.quote makes the prefix literal, because
                                        // replaceFirst takes a regular expression.
                                        String sceneName = groupName.replaceFirst(Pattern.quote("Scene Group "), "");
                                        Bundle sceneVars = SceneManager.getHideVars(sceneName);
                                        Log.debug("E", (new StringBuilder("scene ")).append(sceneName).append(" finished").toString());
                                        if (sceneVars != null && sceneVars.containsKey("%hide_reason"))
                                        {
                                            String reason = sceneVars.getString("%hide_reason");
                                            Log.debug("E", (new StringBuilder("hide reason: ")).append(reason).toString());
                                            if (reason.equals("back") || reason.equals("cancel"))
                                            {
                                                Log.debug("E", (new StringBuilder(String.valueOf(groupName))).append(" ended with back/cancel, stop task").toString());
                                                waitTask.stop(false);
                                            } else
                                            if (reason.equals("accept"))
                                            {
                                                Log.debug("E", (new StringBuilder(String.valueOf(groupName))).append(" ended with accept pressed").toString());
                                                // For the enter-key group, the accepted %value
                                                // replaces the crypt key named by the waiting
                                                // action's string argument 1.
                                                if (groupName.equals(ActionSpecs.getEnterKeyGroupName()))
                                                {
                                                    if (sceneVars.containsKey("%value"))
                                                    {
                                                        String value = sceneVars.getString("%value");
                                                        String varName = waitTask.getCurrentAction().getStringArg(1).getValue();
                                                        CryptKeys.clear(varName);
                                                        CryptKeys.set(varName, value, service.settings);
                                                    }
                                                } else
                                                if (groupName.equals(ActionSpecs.getLockGroupName()))
                                                {
                                                    // For the lock group, when boolean argument 3 is
                                                    // set, the keyguard named by string argument 1 is
                                                    // disabled.
                                                    if (waitTask.getCurrentAction().getBoolArg(3).getValue())
                                                    {
                                                        String keyguardName = waitTask.getCurrentAction().getStringArg(1).getValue();
                                                        ExecuteService.disableKeyguard(keyguardName);
                                                    }
                                                } else
                                                if (groupName.equals(ActionSpecs.getVariableQueryGroupName()))
                                                {
                                                    if (sceneVars.containsKey("%value"))
                                                    {
                                                        String value = sceneVars.getString("%value");
                                                        // The variable name comes from argument 1, resolved
                                                        // with the task's local variables. A null name skips
                                                        // storing.
                                                        String varName = service.getVarNameArg(waitTask.getCurrentAction(), 1, waitTask.getLocalVars());
                                                        if (varName != null)
                                                            Variables.storeVarIn(service, varName, value, true, waitTask.getLocalVars());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Runs after the scene handling, even when that handling has
                                    // already stopped the task, and before the proxy outcome is
                                    // applied.
                                    waitTask.advance();
                                    if (groupName.equals("Proxy Group"))
                                        synchronized (ExecuteService.proxyLock)
                                        {
                                            Log.debug("E", (new StringBuilder("proxy result: ")).append(ExecuteService.proxyResult).toString());
                                            if (ExecuteService.proxyResult == ProxyResult.Cancelled)
                                                waitTask.stop(false);
                                            else
                                            if (ExecuteService.proxyResult == ProxyResult.Error)
                                                waitTask.stop(true);
                                            else
                                            if (ExecuteService.proxyResult == ProxyResult.NeedRestart)
                                                waitTask.restart();
                                            else
                                            if (ExecuteService.proxyData != null)
                                                waitTask.applyProxyResult(ExecuteService.proxyData);
                                        }
                                    // Removed only once the group has finished. A group still
                                    // waiting stays in the map for the next pass.
                                    service.waitingTasks.remove(groupName);
                                }
                        }
                        catch (Exception exception)
                        {
                            service.handleException(9, (new StringBuilder("waitloop/")).append(groupName).toString(), exception);
                        }
                    }

                }
            }
        }
        // Reached once the loop exits, whether through idle exit or the stopping flag.
        service.onLoopFinished();
    }
}
