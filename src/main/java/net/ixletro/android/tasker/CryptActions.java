/*
 * Carries out the encryption actions through CryptKeys: setting a named key from a passphrase,
 * forgetting it, showing a scene, and encrypting or decrypting one file or a whole directory tree.
 * run picks argument positions by action code, checks that the key exists before any file work,
 * and clears the key afterwards unless the action asks to keep it. A file is read whole, turned
 * into Base64 text, sealed, and written beside the original with the .enc suffix; decrypting
 * reverses this. Every failure, including an IOException or runtime exception, becomes result -3,
 * while -1 marks a completed action.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.util.Base64;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs the actions of category 45 for ExecuteService.executeAction.
 */
final class CryptActions
{
    private CryptActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        // the key's name; ExecuteLoop stores an entered key under the same name
        final String key = FileActions.text(service, action, action.getCode() == 423 || action.getCode() == 437 ? 0 : 1, vars);
        try
        {
            switch (action.getCode())
            {
            case 434:
            case 428:
            case 435:
            case 429:
            {
                // Checked up front so that no file is touched without a key, since
                // CryptKeys.encrypt would otherwise hand the text back unchanged.
                if (!CryptKeys.hasKey(key))
                {
                    Log.warn("E", "no key " + key);
                    return new ActionResult(-3);
                }
                final File file = FileActions.file(service, action, 0, vars);
                // Argument 2 means shred for encryption only; the keep-key flag is then argument
                // 3, while for decryption it is argument 2.
                final boolean encrypt = action.getCode() == 434 || action.getCode() == 428;
                final boolean ok;
                // 434 and 435 work on one file, 428 and 429 on every file below a directory; a
                // directory action given a non-directory fails without recursing.
                if (action.getCode() == 434 || action.getCode() == 435)
                    ok = encrypt ? encrypt(file, key, action.getBoolArg(2).getValue()) : decrypt(file, key);
                else
                    ok = file.isDirectory() && cryptDir(service, file, key, encrypt, encrypt && action.getBoolArg(2).getValue());
                // unless it is to be left, the key is forgotten once used
                if (!action.getBoolArg(encrypt ? 3 : 2).getValue())
                    CryptKeys.clear(key);
                return new ActionResult(ok ? -1 : -3);
            }
            case 436:
                return service.showActionScene(action, vars) ? new ActionResult(-1) : new ActionResult(-3);
            case 423:
            {
                final String passphrase = FileActions.text(service, action, 1, vars);
                // An empty passphrase is refused, so no key is derived from it.
                if (passphrase.length() == 0)
                    return new ActionResult(-3);
                CryptKeys.set(key, passphrase, service.settings);
                return new ActionResult(-1);
            }
            case 437:
                CryptKeys.clear(key);
                return new ActionResult(-1);
            default:
                Log.warn("E", "action " + action.getCode() + " can't run here");
                return new ActionResult(-3);
            }
        }
        catch (IOException | RuntimeException e)
        {
            Log.warn("E", "action " + action.getCode() + ": " + e);
            return new ActionResult(-3);
        }
    }

    // file becomes file.enc: the key's encryption of the file's bytes; the original is shredded once when asked
    private static boolean encrypt(File file, String key, boolean shred) throws IOException
    {
        // Rejects directories, missing files and files already ending in .enc, so an encrypted
        // file isn't sealed again.
        if (!file.isFile() || CryptKeys.matches(file))
            return false;
        final String plain = Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
        final String sealed = CryptKeys.encrypt(key, plain);
        // CryptKeys.encrypt returns its input on failure, so an unchanged non-empty result means
        // nothing was sealed; empty input legitimately comes back as is and still writes an empty
        // .enc file.
        if (plain.length() > 0 && sealed.equals(plain))
            return false;
        // Base64 output is plain ASCII, which decrypt reads back with the same charset.
        Files.write(new File(file.getPath() + CryptKeys.FILE_SUFFIX).toPath(), sealed.getBytes(StandardCharsets.US_ASCII));
        if (shred)
            FileActions.shred(file, 1);
        // The result is whether the original could be deleted, after the .enc file has already
        // been written.
        return file.delete();
    }

    // file.enc becomes file again; false when the key didn't encrypt it
    private static boolean decrypt(File file, String key) throws IOException
    {
        if (!CryptKeys.matches(file))
            return false;
        final String sealed = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        // An empty .enc file stands for an empty original, matching how encrypt passes empty text
        // through.
        final String plain = sealed.length() == 0 ? sealed : CryptKeys.decrypt(key, sealed);
        if (plain == null)
            return false;
        final String path = file.getPath();
        // Strips the suffix, so notes.txt.enc is written back as notes.txt, replacing any file of
        // that name.
        Files.write(new File(path.substring(0, path.length() - CryptKeys.FILE_SUFFIX.length())).toPath(),
            Base64.decode(plain, Base64.NO_WRAP));
        return file.delete();
    }

    // every file below dir that is (decrypt) or isn't (encrypt) encrypted
    private static boolean cryptDir(ExecuteService service, File dir, String key, boolean encrypt, boolean shred) throws IOException
    {
        final FileFilter filter = encrypt ? new PlainFileFilter(service) : new EncryptedFileFilter(service);
        boolean ok = true;
        // The filter chooses which files to process; &= does not short-circuit, so one failure
        // makes the result false while the remaining files are still processed.
        for (File f : dir.listFiles(filter))
            if (!f.isDirectory())
                ok &= encrypt ? encrypt(f, key, shred) : decrypt(f, key);
        // A second, unfiltered pass over all entries, so every subdirectory is walked whatever the
        // filter accepts.
        for (File f : dir.listFiles())
            if (f.isDirectory())
                ok &= cryptDir(service, f, key, encrypt, shred);
        return ok;
    }
}
