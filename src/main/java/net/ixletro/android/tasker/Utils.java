/*
 * Removes a child by id, scales dp values with the display density, lists enum constants for
 * spinners and builds spinner adapters. The one-line methods at the end only forward to AppUtils.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

/**
 * The editors' layout helpers. The other members are the names HasArgsEdit uses for AppUtils'.
 */
final class Utils {
    private Utils() {
    }

    /** Removes the view with that id from the tree under parent, if it is there. */
    static void removeChild(View parent, int id) {
        View child = parent.findViewById(id);
        // findViewById also returns parent itself when its own id matches. In that case parent is
        // removed from its own container if that is a ViewGroup. A detached child (null parent) is
        // left alone.
        if (child != null && child.getParent() instanceof ViewGroup)
            ((ViewGroup) child.getParent()).removeView(child);
    }

    /** Stored size units (dp) to pixels. */
    static int scale(int units) {
        // Passing null means the system density is used, not an activity's. At density 2.0, 15
        // units give Math.round(30.0f) = 30 pixels; at 1.5 they give 22.5, which rounds to 23.
        return Math.round(units * (float) getDisplayScale(null));
    }

    static double getDisplayScale(Context context) {
        // A null context falls back to Resources.getSystem(), whose display metrics describe the
        // whole screen.
        Resources res = context == null ? Resources.getSystem() : context.getResources();
        return res.getDisplayMetrics().density;
    }

    // the constants' names, as the spinners of an element's modes list them
    static String[] names(Enum[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++)
            names[i] = values[i].toString();
        return names;
    }

    static ArrayAdapter makeSpinnerAdapter(Context context, String[] options) {
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, options);
        // The closed spinner uses the platform's one-line item layout, and the opened list uses
        // the platform's dropdown layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    static SharedPreferences getPrefs(Context context) { return AppUtils.getPreferences(context); }

    static File getSdDir() { return AppUtils.getSdCardDir(); }

    static boolean checkDir(File dir, boolean create) { return AppUtils.ensureDirectory(dir, create); }

    static int getSdkVersion() { return AppUtils.getSdkVersion(); }

    static String getText(TextView view) { return AppUtils.getText(view); }

    static void moveCursorToEnd(EditText text) { AppUtils.moveCursorToEnd(text); }

    static boolean showError(Context context, int textId, Object... args) { return AppUtils.showError(context, textId, args); }

    static void showMessage(Context context, int textId, Object... args) { AppUtils.showMessage(context, textId, args); }
}
