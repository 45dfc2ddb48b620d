package net.ixletro.android.tasker;

/**
 * The two shared stores: the saved data that runs, and the copy being edited.
 */
public enum InstanceType
{
	Active,
	Passive
}
