/*
 * Visibility states; parseVisibility returns Unset for any unrecognised text.
 */
package net.ixletro.android.tasker;

public enum Visibility {
    Unset,
    Public,
    Private
}
