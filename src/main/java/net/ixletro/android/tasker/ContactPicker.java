/*
 * Starts the system picker over phone numbers and, when the activity result comes back, reads the
 * chosen row's number into an EditText. The caller's onActivityResult must check the request code
 * with isContactRequest and then call handleResult; the two calls share only REQUEST.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.EditText;

/**
 * Picks a contact's phone number for a phone-number argument; the pick comes back as REQUEST.
 */
final class ContactPicker
{
    /**
     * The request code the caller's onActivityResult sees for a pick, so it must differ from the
     * caller's other request codes.
     */
    static final int REQUEST = 60;

    private ContactPicker()
    {
    }

    /** false when no contacts app could be started. */
    static boolean start(Activity activity, EditText target, boolean multiple)
    {
        try {
            // Picking from the phone data rows returns the URI of a single number row, not of a
            // whole contact.
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST);
            return true;
        } catch (Exception e) {
            Log.warn("ContactPicker", "start: " + e);
            return false;
        }
    }

    static boolean isContactRequest(int requestCode)
    {
        return requestCode == REQUEST;
    }

    /** Puts the picked contact into target in the form mode asks for; false when nothing was found. */
    static boolean handleResult(int requestCode, int resultCode, Intent data, ContentResolver resolver, EditText target, int mode, boolean append)
    {
        // A cancel, or a result without a data URI, writes nothing.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return false;
        // The query may give a null cursor. Then, as with a cursor with no row, number stays null.
        Cursor c = resolver.query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        String number = null;
        if (c != null) {
            if (c.moveToFirst())
                number = c.getString(0);
            // The cursor is closed once read, whether or not it had a row.
            c.close();
        }
        if (number == null)
            return false;
        // Mode 0 keeps the number as shown; messages (1) and call filters (2) take it without
        // separators.
        if (mode != 0)
            number = number.replaceAll("[^+0-9]", "");
        String old = target.getText().toString();
        // Appending to a field that already has text joins with a comma, so "111" plus "222" gives
        // "111,222". An empty field simply gets the number.
        target.setText(append && old.length() > 0 ? old + "," + number : number);
        target.setSelection(target.length());
        return true;
    }
}
