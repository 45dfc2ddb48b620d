/*
 * Builds and shows an AlertDialog with a message and an OK button that only dismisses it, looking
 * up the label and any title through Strings.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A message with a title and an OK button. Titles and texts are text numbers (Strings); a title
 * of 0 or less shows none.
 */
final class MessageDialog {
    private MessageDialog() {
    }

    static void show(Context context, int titleId, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(Strings.get(context, R.string.button_label_ok), null);
        // Ids of 0 or below are never looked up, so the dialog shows no title.
        if (titleId > 0)
            builder.setTitle(Strings.get(context, titleId));
        builder.show();
    }

    static void show(Context context, int titleId, int textId) {
        show(context, titleId, Strings.get(context, textId));
    }
}
