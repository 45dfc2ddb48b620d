/*
 * Dispatches a plugin action to its plugin app. Every code from 1000 up is a plugin, found through
 * PluginHelper and fired with a broadcast carrying its saved settings bundle after variables in
 * the bundle's strings are replaced. Each path returns an ActionResult: -1 once the broadcast is
 * sent, -3 for any failure.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

/**
 * Runs the actions of category 100 for ExecuteService.executeAction.
 */
final class PluginActions
{
    // the fire half of the protocol in Plugins: the plugin's receiver gets its settings bundle
    private static final String FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    private static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    private PluginActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        // All plugin codes fold to 1000, since PluginHelper hands out codes from 1000 upward; for
        // example, 4711 goes to fire and 999 to default.
        switch (action.getCode() >= 1000 ? 1000 : action.getCode())
        {
        case 1000:
            return fire(service, action, vars);
        default:
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return new ActionResult(-3);
        }
    }

    // arg 0 is the bundle that the plugin's edit activity gave, arg 2 the plugin's name
    private static ActionResult fire(ExecuteService service, Param action, Bundle vars)
    {
        int code = action.getCode();
        // A code missing from the last scan leads to a rescan and a lookup by the label stored in
        // arg 2. If no label matches, code becomes -1 and getComponent gives null, which is
        // reported below.
        if (!PluginHelper.isKnown(service, PluginType.Action, code))
        {
            PluginHelper.scan(service, PluginType.Action);
            code = PluginHelper.getCodeForName(PluginType.Action, action.getStringArg(2).getValue());
        }
        final ComponentName component = PluginHelper.getComponent(PluginType.Action, code);
        final Bundle settings = action.getBundleArg(0).getBundle();
        if (component == null || !Plugins.isValidBundle(settings))
        {
            Log.warn("E", "plugin " + action.getStringArg(2).getValue() + " not installed or not set");
            return new ActionResult(-3);
        }
        // A copy, so the stored settings keep their variable references for the next run; only
        // String values are expanded, and others pass as they are.
        final Bundle expanded = new Bundle(settings);
        for (String key : settings.keySet())
            if (settings.get(key) instanceof String)
                expanded.putString(key, Variables.getVarValue(service, settings.getString(key), vars));
        final Intent intent = new Intent(FIRE_SETTING).setPackage(component.getPackageName()).putExtra(EXTRA_BUNDLE, expanded);
        // The broadcast goes only to the plugin's package, and a package with no receiver for it
        // counts as a failure instead of being sent.
        if (service.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
        {
            Log.warn("E", "plugin " + component.getPackageName() + " takes no fire broadcast");
            return new ActionResult(-3);
        }
        service.sendBroadcast(intent);
        return new ActionResult(-1);
    }
}
