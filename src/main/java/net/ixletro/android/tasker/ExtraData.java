/*
 * Reads and writes one task id under a project's "extra" child bundle; the private constructor
 * means every instance comes from read.
 */
package net.ixletro.android.tasker;

/**
 * What a project holds for its standalone (kid) app: the task the app runs when launched.
 * Stored as the child "extra"; a project without it has none.
 */
public final class ExtraData
{
	private final int taskId;

	private ExtraData(int taskId)
	{
		this.taskId = taskId;
	}

	// -1 for none
	public int getTaskId() { return taskId; }

	public static ExtraData read(AttributeBundle b)
	{
		final AttributeBundle e = b.getBundle("extra");
		return e == null ? null : new ExtraData(e.getInt("tid", -1));
	}

	public static void write(AttributeBundle b, ExtraData data)
	{
		// Null data writes nothing, so read on that bundle gives null again.
		if (data != null) {
			final AttributeBundle e = new AttributeBundle("Extra", 1);
			e.putInt("tid", data.taskId);
			b.putBundle("extra", e);
		}
	}
}
