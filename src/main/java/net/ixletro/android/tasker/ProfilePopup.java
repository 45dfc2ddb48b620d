/*
 * Has only two constants, so callers pick between exactly two choosers.
 */
package net.ixletro.android.tasker;

/**
 * The task choosers Main shows for a profile's task slot.
 */
enum ProfilePopup {
    ProfileAddOfType,
    ProfileReselect
}
