/*
 * Selection behaviours, stored by ordinal in argument 3, so their order must stay the same.
 */
package net.ixletro.android.tasker;

public enum SelectionMode {
    None,
    Single,
    Multiple,
}
