/*
 * Two values telling FileSelect whether files are listed or a folder is picked.
 */
package net.ixletro.android.tasker;

/**
 * What a file selection picks: a file or a directory.
 */
public enum FileKind
{
    File, Dir
}
