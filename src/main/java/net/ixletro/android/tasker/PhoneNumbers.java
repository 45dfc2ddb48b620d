/*
 * Decides whether an incoming phone number fits a pattern typed for an event. The pattern is tried
 * against the number as a wildcard and as a phone number, and only then against the name of the
 * contact that has the number, so the contacts query runs only when the cheap checks fail.
 * Contacts that can't be read count as having no name.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

/**
 * Phone number checks for event matching.
 */
final class PhoneNumbers
{
	private PhoneNumbers()
	{
	}

	// pattern may name a contact, looked up through the resolver
	static boolean phoneNumbersMatch(ContentResolver cr, String pattern, String number)
	{
		// A null number matches nothing, and the contacts query isn't tried.
		if (number == null)
			return false;
		// PhoneNumberUtils.compare also accepts the same number written with other formatting,
		// which the wildcard test would miss.
		if (Wildcards.matches(pattern, number) || PhoneNumberUtils.compare(pattern, number))
			return true;
		final String name = getContactName(cr, number);
		return name != null && Wildcards.matches(pattern, name);
	}

	// null when no contact has the number or contacts can't be read
	private static String getContactName(ContentResolver cr, String number)
	{
		Cursor c = null;
		try
		{
			// The number is URI-encoded into the PhoneLookup filter path, and only the display
			// name column is asked for, so column 0 below is that name.
			c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[] {PhoneLookup.DISPLAY_NAME}, null, null, null);
			// Only the first matching contact counts; a null or empty cursor gives null.
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
		catch (SecurityException e)
		{
			// Reading contacts without the permission throws SecurityException, which is taken as
			// no contact.
			return null;
		}
		finally
		{
			// Runs on every path, including the return above, so the cursor is closed once it
			// exists.
			if (c != null)
				c.close();
		}
	}
}
