/*
 * Written to the log through string concatenation, which uses the constant's name, so renaming one
 * changes the logged text.
 */
package net.ixletro.android.tasker;

/**
 * How one executed action ended, as written to the run log.
 */
enum RunStatus
{
    OK,
    Disabled,
    Err,
    ErrIgnore,
    Exception
}
