/*
 * Carries one action's outcome back to ExecuteService, with an optional argument to substitute and
 * an optional task to call.
 */
package net.ixletro.android.tasker;

/**
 * The outcome of ExecuteService.executeAction. nextAction: -1 ok (park on a wait group if one is
 * open), -2 run again, -3 error, -4 stop, -5 ok ignoring waits, -6 leave a For, 0 and up a jump.
 */
final class ActionResult
{
    int nextAction;
    Param substitute = null;
    ProfileTask taskToCall = null;

    ActionResult(int next)
    {
        nextAction = next;
    }
}
