package net.ixletro.android.tasker;

import android.content.ContentResolver;

/**
 * Phone number checks for event matching.
 */
final class IntentResultHandler
{
	private IntentResultHandler()
	{
	}

	// pattern may name a contact, looked up through the resolver
	static boolean phoneNumbersMatch(ContentResolver cr, String pattern, String number)
	{
		throw new UnsupportedOperationException("gap: IntentResultHandler.phoneNumbersMatch");
	}
}
