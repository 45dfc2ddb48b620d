/*
 * Holds a menu's outcome without change: getIndex returns the id as given, and isCancelled is true
 * only for -1.
 */
package net.ixletro.android.tasker;

/**
 * The outcome of a menu: the id of the chosen entry, or -1 when the menu was dismissed. Enum menus
 * use the constant's ordinal as the id.
 */
final class MenuResult {
    private final int index;

    MenuResult(int index) {
        this.index = index;
    }

    boolean isCancelled() {
        return index == -1;
    }

    int getIndex() {
        return index;
    }
}
