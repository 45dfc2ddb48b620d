package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;

/**
 * Picks a contact's phone number for a phone-number argument; the pick comes back as REQUEST.
 */
final class ContactPicker
{
    static final int REQUEST = 60;

    private ContactPicker()
    {
    }

    /** false when no contacts app could be started. */
    static boolean start(Activity activity, EditText target, boolean multiple)
    {
        try {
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
        throw new UnsupportedOperationException("gap: ContactPicker.handleResult");
    }
}
