/*
 * Selects which plugin list and edit intent a lookup uses.
 */
package net.ixletro.android.tasker;

/**
 * What a plugin app offers: actions, or conditions (states).
 */
public enum PluginType {
    Action,
    Condition
}
