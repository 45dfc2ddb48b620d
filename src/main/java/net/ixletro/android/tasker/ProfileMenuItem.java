/*
 * Inserting or reordering constants shifts the ordinal, and so the menu position, of every later
 * item.
 */
package net.ixletro.android.tasker;

/**
 * The menu on a profile's context row. Chosen by ordinal, so Main lists them in this order.
 */
enum ProfileMenuItem {
    Add,
    Name,
    Delete,
    Clone,
    Export,
    Project
}
