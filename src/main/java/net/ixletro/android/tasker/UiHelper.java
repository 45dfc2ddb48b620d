/*
 * Thin helpers for the editors and Main. Error, warning and message display by text id, integer
 * parsing, view labels and heights, the keyboard and spinner adapters all call straight into
 * AppUtils or Utils with the same arguments. Only promptZoomInstall and setButtonHint do work of
 * their own.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * Messages by text number, and small view helpers, under the names the editors and Main use; most
 * hand on to AppUtils.
 */
final class UiHelper {
    private UiHelper() {
    }

    static void error(Context context, int id, Object... args) {
        AppUtils.showError(context, id, args);
    }

    // text may be a format for args
    static void errorText(Context context, String text, Object... args) {
        AppUtils.showErrorText(context, text, args);
    }

    static void warn(Context context, int id) {
        AppUtils.showWarning(context, id);
    }

    static void showMessage(Context context, int id, Object... args) {
        AppUtils.showMessage(context, id, args);
    }

    // offers the store page of the companion app that the Zoom actions need
    static void promptZoomInstall(final Activity activity) {
        // The positive button starts an ACTION_VIEW intent for the companion package's market:
        // URI. The negative button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(activity).setMessage(R.string.zoom_install)
                .setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.ixletro.android.zoom")));
                    }
                }).setNegativeButton(R.string.button_label_no, null).show();
    }

    // the folder that holds the user's backup and exports
    static File getStorageDir() {
        return AppUtils.getDataDir();
    }

    static int indexOf(int value, int[] values) {
        return AppUtils.indexOf(value, values);
    }

    static String getText(TextView view) {
        return AppUtils.getText(view);
    }

    // null when the text is not a whole number
    static Integer parseInt(String text) {
        return AppUtils.parseInteger(text);
    }

    static void setLabel(Activity activity, int viewId, int textId) {
        AppUtils.setTextFromRes(activity, viewId, textId);
    }

    static void setHeight(View view, int height) {
        AppUtils.setMaxHeight(view, height);
    }

    // The hint is read out for the button, and with tooltip set also shown on a long press.
    static void setButtonHint(Context context, View button, int textId, boolean tooltip) {
        // The content description is always set, so the button has a spoken label even without a
        // tooltip. View.setTooltipText exists from API level 26.
        String hint = Strings.get(context, textId);
        button.setContentDescription(hint);
        if (tooltip)
            button.setTooltipText(hint);
    }

    static ArrayAdapter makeSpinnerAdapter(Context context, String[] items) {
        return Utils.makeSpinnerAdapter(context, items);
    }

    static void setKeyboardVisible(Context context, View view, boolean visible, long delayMs) {
        AppUtils.showKeyboard(context, view, visible, delayMs);
    }
}
