/*
 * A single method interface: execute gets the open ActionEdit to act on.
 */
package net.ixletro.android.tasker;

/**
 * Work that a picked argument value starts in the action editor in place of storing the value.
 */
interface PluginOperation
{
    void execute(ActionEdit editor);
}
