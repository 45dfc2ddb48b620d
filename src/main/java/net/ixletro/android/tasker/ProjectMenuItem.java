/*
 * Six choices; inserting or reordering one changes the ordinal that every later choice is picked
 * by.
 */
package net.ixletro.android.tasker;

/**
 * The menu of a project in Main's list of projects. Chosen by ordinal, so Main lists them in this
 * order.
 */
enum ProjectMenuItem {
    Show,
    Name,
    Delete,
    Move,
    Lock,
    Export
}
