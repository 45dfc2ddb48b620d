/*
 * Builds the AlertDialog settings in the constructor, with this object listening to every shown
 * button and to cancel, and turns each outcome into one empty message to the handler. Nothing is
 * displayed until show is called, which creates the dialog from the builder.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * A question with up to three buttons. The handler gets what 0 for the positive button, 1 for the
 * negative one or a cancel, 2 for the neutral one. A label of -1 leaves that button out.
 */
final class ConfirmDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final Handler handler;
    private final AlertDialog.Builder builder;

    private ConfirmDialog(Context context, Handler handler, int titleId, String message, int positive, int negative, int neutral) {
        this.handler = handler;
        // The title is looked up through Strings, while the button labels are passed on as
        // resource ids.
        builder = new AlertDialog.Builder(context).setTitle(Strings.get(context, titleId))
                .setMessage(message).setOnCancelListener(this);
        if (positive != -1)
            builder.setPositiveButton(positive, this);
        if (negative != -1)
            builder.setNegativeButton(negative, this);
        if (neutral != -1)
            builder.setNeutralButton(neutral, this);
    }

    static ConfirmDialog create(Context context, Handler handler, int titleId, String message, int positive, int negative, int neutral, int flags) {
        return new ConfirmDialog(context, handler, titleId, message, positive, negative, neutral);
    }

    void show(Activity activity) {
        builder.show();
    }

    /**
     * A null handler is allowed; the buttons then only close the dialog.
     */
    private void send(int what) {
        if (handler != null)
            handler.sendEmptyMessage(what);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any which that is neither positive nor negative gives 2, and among these three buttons
        // that is only the neutral one.
        send(which == DialogInterface.BUTTON_POSITIVE ? 0 : which == DialogInterface.BUTTON_NEGATIVE ? 1 : 2);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, such as Back, sends the same 1 as the negative button, so the handler can't
        // tell them apart.
        send(1);
    }
}
