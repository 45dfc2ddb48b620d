/*
 * Builds an AlertDialog around one EditText that shows the starting colour. On OK it checks the
 * typed text and posts it to the handler. create only stores the handler and the colour; the
 * EditText exists only after show, which must run before onClick can be called.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

/**
 * Asks for a colour as #AARRGGBB text, starting from the current one. OK with a valid colour sends
 * message 1 with "colour" to the handler.
 */
final class ColourPickerDialog implements DialogInterface.OnClickListener
{
    private final Handler handler;
    private final int colour;
    private EditText edit;

    private ColourPickerDialog(Context context, Handler handler, int colour)
    {
        this.handler = handler;
        this.colour = colour;
    }

    static ColourPickerDialog create(Context context, Handler handler, int colour)
    {
        return new ColourPickerDialog(context, handler, colour);
    }

    final void show(Activity activity)
    {
        edit = new EditText(activity);
        edit.setText(ColourUtils.toText(colour));
        // The field's background previews the starting colour only. It is not updated while the
        // user types.
        edit.setBackgroundColor(colour);
        new AlertDialog.Builder(activity)
            .setView(edit)
            .setPositiveButton(android.R.string.ok, this)
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Surrounding spaces are trimmed before the check, so " #FF0000 " is accepted.
        String text = edit.getText().toString().trim();
        // Invalid text sends nothing. The dialog still closes, as AlertDialog buttons do by
        // default, so the old colour stays.
        if (!ColourUtils.isValid(text))
            return;
        // obtainMessage ties the message to handler, so sendMessage delivers it on that handler's
        // thread.
        Message msg = handler.obtainMessage(1);
        Bundle data = new Bundle();
        data.putString("colour", text);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
