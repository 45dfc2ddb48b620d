/*
 * A FileFilter, usable with File.listFiles, whose accept decision comes entirely from
 * CryptKeys.matches. It keeps the ExecuteService passed in but holds no other state.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.FileFilter;

final class EncryptedFileFilter
    implements FileFilter
{
    final ExecuteService service;

    EncryptedFileFilter(ExecuteService executeservice)
    {
        super();
        service = executeservice;
    }

    @Override
    public final boolean accept(File file)
    {
        // Accepts the files CryptKeys.matches accepts. PlainFileFilter is its complement.
        return CryptKeys.matches(file);
    }
}
