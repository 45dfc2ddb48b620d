/*
 * Entries of the task-row menu; an entry's ordinal is its menu index.
 */
package net.ixletro.android.tasker;

/**
 * The menu on a profile's task row. Chosen by ordinal, so Main lists them in this order.
 */
enum TaskSlotMenuItem {
    Name,
    Unlink,
    AddEnter,
    AddExit,
    MoveToEnter,
    MoveToExit,
    Reselect,
    Add
}
