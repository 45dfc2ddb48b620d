package net.ixletro.android.tasker;

/**
 * The long-press menu of a task or scene row. Chosen by ordinal, so Main lists them in this order.
 */
enum ItemMenuItem {
    Name,
    Delete,
    Export,
    Project,
    Move
}
