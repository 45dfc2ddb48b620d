/*
 * Layout styles passed to the list element when it builds its default layout scene.
 */
package net.ixletro.android.tasker;

public enum GridStyle {
    Standard,
    IconGrid,
}
