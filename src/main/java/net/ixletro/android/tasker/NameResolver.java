/*
 * Maps built-in scene names to the titles shown for them, and sorts names into built-in ones,
 * hidden running copies, or either. NAMES and CODES are parallel lists: the name at index i shows
 * as the title of action CODES[i], so the two must change together. Any name that is not built in
 * passes through resolve unchanged.
 */
package net.ixletro.android.tasker;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Names of the built-in scenes that scene actions use. Each shows under the title of its action
 * (the two menu scenes under a prefixed Menu title); ActionEditTextHandler maps the titles back.
 */
final class NameResolver
{
    private static final List NAMES = Arrays.asList("Lock", "Popup", "HTML Popup", "Popup Task Buttons", "Variable Query", "Enter Key");
    private static final int[] CODES = { 15, 550, 941, 552, 595, 436 };
    // the prefix of the scenes that the built-in ones become while running
    private static final String RUNNING_PREFIX = "Scene Group ";

    private NameResolver()
    {
    }

    static String resolve(Context context, String name)
    {
        int index = NAMES.indexOf(name);
        // For example, "Popup" sits at index 1 and so resolves to the title of action 550.
        if (index != -1)
            return ActionSpecs.getActionTitle(CODES[index]);
        // Both menu scenes use action 551's title, and a different localized prefix tells them
        // apart.
        if (name.equals(SceneFactory.getDefaultLabel()))
            return Strings.getString(context, 1656) + " " + ActionSpecs.getActionTitle(551);
        if (name.equals(SceneFactory.getAltLabel()))
            return Strings.getString(context, 1489) + " " + ActionSpecs.getActionTitle(551);
        return name;
    }

    static boolean isBuiltinName(String name)
    {
        return NAMES.contains(name) || name.equals(SceneFactory.getDefaultLabel()) || name.equals(SceneFactory.getAltLabel());
    }

    /** Running copies of built-in scenes, left out of the user's scene lists. */
    static boolean isHidden(String name)
    {
        // Any name that starts with the prefix counts, whatever follows it.
        return name.startsWith(RUNNING_PREFIX);
    }

    /** Built-in scenes and their running copies, which keep their own width when fitted. */
    static boolean isSpecialName(String name)
    {
        return isHidden(name) || isBuiltinName(name);
    }
}
