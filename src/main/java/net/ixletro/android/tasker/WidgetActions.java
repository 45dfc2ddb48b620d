/*
 * Runs the element-setting actions. Each action code is mapped to a property name, and one
 * ACTION_SET broadcast goes to the separate widget app with the element name and the expanded
 * argument values. An unknown code, a missing app or an empty element returns ActionResult(-3); a
 * sent broadcast returns ActionResult(-1).
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Bundle;

/**
 * Runs the actions of category 125 for ExecuteService.executeAction.
 */
final class WidgetActions
{
    // the widget app; the names of its elements come from its sticky ACTION_QUERY_NAMES broadcast
    private static final String ZOOM = "net.ixletro.android.zoom";

    private WidgetActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        // Each code only chooses a property string, and all of them share set, so a new property
        // needs just one more case here.
        switch (action.getCode())
        {
        case 794:
            return set(service, action, vars, "position");
        case 795:
            return set(service, action, vars, "size");
        case 793:
            return set(service, action, vars, "state");
        case 761:
            return set(service, action, vars, "image");
        case 760:
            return set(service, action, vars, "alpha");
        case 740:
            return set(service, action, vars, "text");
        case 741:
            return set(service, action, vars, "text_size");
        case 742:
            return set(service, action, vars, "text_colour");
        case 762:
            return set(service, action, vars, "colour");
        case 721:
            return set(service, action, vars, "visibility");
        default:
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return new ActionResult(-3);
        }
    }

    // arg 0 is the element as the picker shows it ("widget / element"); the others are the values, expanded
    private static ActionResult set(ExecuteService service, Param action, Bundle vars, String property)
    {
        // The package check comes before any argument is read, so when the app is absent no
        // variable is expanded.
        if (!PackageChecker.isInstalled(service.getPackageManager(), ZOOM))
        {
            Log.warn("E", "widget app not installed");
            return new ActionResult(-3);
        }
        final String element = ExecuteService.getArgValue(service, 0, action, vars);
        // An element that expands to null or to "" sends nothing.
        if (element == null || element.length() == 0)
            return new ActionResult(-3);
        // values holds args 1 onward. An action with 3 args sends 2 values, and one with only arg
        // 0 sends an empty array.
        final String [] values = new String [action.getArgCount() - 1];
        for (int i = 1; i < action.getArgCount(); i++)
        {
            final String value = Variables.getVarValue(service, action.getArg(i).getText(), vars);
            // A value that does not resolve is sent as "", which keeps the positions of later
            // values fixed.
            values [i - 1] = value == null ? "" : value;
        }
        // setPackage limits delivery to the widget app. Only the first " / " becomes "/", so "Home
        // / Clock" is sent as "Home/Clock".
        service.sendBroadcast(new Intent(ZOOM + ".ACTION_SET").setPackage(ZOOM).putExtra("element", element.replaceFirst(" / ", "/"))
            .putExtra("property", property).putExtra("values", values));
        return new ActionResult(-1);
    }
}
