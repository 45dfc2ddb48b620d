package net.ixletro.android.tasker;

/**
 * The outcome of an import: errorCode is a text id, -1 when all went well; detail is a text id
 * naming what the error is about, name the item it concerns, result the item imported.
 */
public final class ImportResult
{
	public int errorCode = -1;
	public int detail = -1;
	public String name;
	public Object result;

	public boolean isError() { return errorCode != -1; }

	// takes over the other's error, if any; false when there was one
	public boolean absorb(ImportResult other)
	{
		if (!other.isError())
			return true;
		errorCode = other.errorCode;
		detail = other.detail;
		name = other.name;
		return false;
	}
}
