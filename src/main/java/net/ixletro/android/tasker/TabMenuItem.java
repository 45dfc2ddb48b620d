/*
 * Entries of a tab's menu; each ordinal is its menu position.
 */
package net.ixletro.android.tasker;

/**
 * The menu of a tab. Chosen by ordinal, so Main lists them in this order.
 */
enum TabMenuItem {
    SetSort,
    ClearAll,
    Import
}
