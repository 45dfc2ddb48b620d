/*
 * Five kinds; EntityRef.isActive treats only Profile, Task and Scene as stored items.
 */
package net.ixletro.android.tasker;

/**
 * The kinds of stored items, as tabs of the main screen and as the targets of references.
 */
public enum EntityType
{
	Profile,
	Task,
	Scene,
	Variable,
	SceneElement
}
