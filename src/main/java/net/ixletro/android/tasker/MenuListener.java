/*
 * A callback through which Main hands back the entry chosen in a menu it showed.
 */
package net.ixletro.android.tasker;

/**
 * Receives the choice made in a menu that Main shows.
 */
interface MenuListener {
    void onMenuResult(MenuResult result);
}
