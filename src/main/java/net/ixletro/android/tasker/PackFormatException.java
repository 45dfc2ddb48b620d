/*
 * Unchecked exception raised for unreadable stored data, carrying the version of the node found in
 * code and in its message.
 */
package net.ixletro.android.tasker;

/**
 * Stored data that can't be read: a node of the wrong type or too new a version, or a required
 * value missing. code is the version of the node found.
 */
public class PackFormatException extends RuntimeException
{
	public final int code;

	public PackFormatException(int code)
	{
		super("bad stored data, version " + code);
		this.code = code;
	}
}
