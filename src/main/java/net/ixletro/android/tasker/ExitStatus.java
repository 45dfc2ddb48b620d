/*
 * Declares a two-value enum of end states, visible only within this package.
 */
package net.ixletro.android.tasker;

/**
 * How a script run by the proxy activity ended.
 */
enum ExitStatus
{
    None,
    Error
}
