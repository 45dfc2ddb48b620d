package net.ixletro.android.tasker;

import android.os.Bundle;

/**
 * Runs the actions of category 103 for ExecuteService.executeAction.
 */
final class ScriptActions
{
    private ScriptActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        switch (action.getCode())
        {
        default:
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return new ActionResult(-3);
        }
    }
}
