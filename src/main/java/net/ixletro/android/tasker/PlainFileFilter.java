/*
 * Sorts files for a FileFilter caller by whether CryptKeys recognizes them and keeps the rest; the
 * ExecuteService given is held in service.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.FileFilter;

final class PlainFileFilter
    implements FileFilter
{
    final ExecuteService service;

    PlainFileFilter(ExecuteService executeservice)
    {
        super();
        service = executeservice;
    }

    @Override
    public final boolean accept(File file)
    {
        // Accepts exactly the files CryptKeys.matches rejects, the complement of
        // EncryptedFileFilter.
        return !CryptKeys.matches(file);
    }
}
