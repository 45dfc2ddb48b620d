/*
 * The constant names are what travel in the extra, so renaming a constant changes what readers
 * find.
 */
package net.ixletro.android.tasker;

/**
 * How an editor hands back its result, carried by name in the "raf" extra: None returns it to the
 * caller; UI and Exe run the action at once, UI from the user interface.
 */
public enum EditMode
{
    None, UI, Exe
}
