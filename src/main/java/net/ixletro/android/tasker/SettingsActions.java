/*
 * Looks up each listed action code's target string in ActionSpecs.getSettingsIntents, builds an
 * intent from it and starts that screen. It returns -1 when the screen starts and -3 when no
 * screen answers or the code is not listed.
 */
package net.ixletro.android.tasker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Runs the actions of category 30 for ExecuteService.executeAction.
 */
final class SettingsActions
{
    private SettingsActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        final int code = action.getCode();
        switch (code)
        {
        // Only these codes reach the lookup; any other code falls to default and fails with -3.
        case 198: case 199: case 200: case 201: case 202: case 203: case 204: case 206: case 208: case 210:
        case 211: case 212: case 214: case 216: case 218: case 220: case 222: case 224: case 226: case 227:
        case 228: case 229: case 230: case 231: case 232: case 234: case 236: case 238: case 251: case 257:
            // 251 and 257 name classes inside the settings package, the others intent actions
            final String target = (String) ActionSpecs.getSettingsIntents().get(code);
            // The other codes pass their string straight to new Intent as an intent action.
            final Intent intent = (code == 251 || code == 257) ? ActionSpecs.componentIntent(target) : new Intent(target);
            // A service has no task of its own, so an activity started from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                service.startActivity(intent);
                return new ActionResult(-1);
            }
            catch (ActivityNotFoundException e)
            {
                // A device without that screen throws ActivityNotFoundException, which is logged
                // and reported as -3 instead of ending the service.
                Log.warn("E", "settings screen " + target + ": " + e);
                return new ActionResult(-3);
            }
        default:
            Log.warn("E", "action " + code + " can't run here");
            return new ActionResult(-3);
        }
    }
}
