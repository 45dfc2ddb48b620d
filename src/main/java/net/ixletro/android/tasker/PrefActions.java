/*
 * Dispatches preference-style actions by code: switching a profile, setting a widget's icon or
 * text, stopping the monitor, and opening an action in the editor. Arguments are read through
 * ExecuteService.getArgValue with the task's variables. Each case returns -1 when it did its work
 * and -3 otherwise, and unknown codes are logged.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Bundle;

/**
 * Runs the actions of category 110 for ExecuteService.executeAction.
 */
final class PrefActions
{
    private PrefActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        switch (action.getCode())
        {
        case 159:
            return setProfileStatus(service, action, vars);
        // The boolean from setForName decides between -1 and -3; the icon in arg 1 goes in as the
        // XML text of its bundle.
        case 152:
            // the named widget of this app shows the icon; an unset icon gives the placeholder
            return new ActionResult(TaskerAppWidgetConfigure.setForName(service, ExecuteService.getArgValue(service, 0, action, vars),
                "widgetIcon", action.getAttribute(1).toBundle(0).toXml(0)) ? -1 : -3);
        case 155:
        {
            // An unset text becomes the empty string, so the widget gets an empty text instead of
            // null.
            final String text = ExecuteService.getArgValue(service, 1, action, vars);
            return new ActionResult(TaskerAppWidgetConfigure.setForName(service, ExecuteService.getArgValue(service, 0, action, vars),
                "widgetText", text == null ? "" : text) ? -1 : -3);
        }
        case 139:
            // the monitor stops: no profile goes active until the app is opened again
            service.stopService(new Intent(service, MonitorService.class));
            return new ActionResult(-1);
        case 134:
        {
            // the named action opens in the editor, which runs it on accept; the task waits on
            // "Proxy Group" until the editor closes (ExecuteService.onEditorClosed); the names are
            // loaded here too, as a task the monitor starts may run before any screen has
            ActionSpecs.loadActionNames(service);
            final int code = ActionSpecs.getCodeByName(ExecuteService.getArgValue(service, 0, action, vars));
            // -1 means no action has that name; an action that can't be completed in the editor is
            // refused as well.
            if (code == -1 || !ActionSpecs.isCompletable(code))
                return new ActionResult(-3);
            // Passes the code under actionindex and the mode as its name text under raf.
            service.startProxy(new Intent(service, ActionEdit.class).putExtra("actionindex", code).putExtra("raf", EditMode.Exe.toString()));
            return new ActionResult(-1);
        }
        default:
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return new ActionResult(-3);
        }
    }

    // arg 1 unset flips the profile's switch, else 0 is off and any other value on; as Main's
    // switch does, the profile is made again from its changed bundle under the same id
    private static ActionResult setProfileStatus(ExecuteService service, Param action, Bundle vars)
    {
        final SceneManager data = SceneManager.getActiveInstance(service);
        // Gives -3 below when no SceneManager is active or no profile has the name from arg 0.
        final Profile profile = data == null ? null : data.getProfileByName(ExecuteService.getArgValue(service, 0, action, vars));
        if (profile == null)
            return new ActionResult(-3);
        final Argument set = action.getIntArg(1);
        final AttributeBundle b = profile.serialize(0);
        // For example, arg 1 unset on an enabled profile gives false, arg 1 of 5 gives true, and 0
        // gives false.
        b.putBoolean("on", set.hasValue() ? set.getValue() != 0 : !profile.isEnabled());
        // -1 as idOverride keeps the stored id, so the rebuilt profile carries the same id, with
        // its contexts rebuilt from the bundle.
        data.addProfile(new Profile(service, b, -1), -1);
        return new ActionResult(-1);
    }
}
