/*
 * Carries out file actions: run wraps runFile, which resolves argument 0 to a File and switches on
 * the action code to list, create, delete, copy, move, shred, read, write, zip, unzip or open
 * files. Paths come from file and texts from text. When an action's root flag is set, a quoted
 * shell command goes to su instead of java.io. runFile reports success as a boolean, and run turns
 * that, or any IOException or RuntimeException, into an ActionResult.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Runs the actions of category 50 for ExecuteService.executeAction.
 */
final class FileActions
{
    private FileActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        try
        {
            // true maps to -1 and false to -3, the same code an exception gives below.
            return new ActionResult(runFile(service, action, vars) ? -1 : -3);
        }
        catch (IOException | RuntimeException e)
        {
            Log.warn("E", "action " + action.getCode() + ": " + e);
            return new ActionResult(-3);
        }
    }

    private static boolean runFile(ExecuteService service, Param action, Bundle vars) throws IOException
    {
        final File file = file(service, action, 0, vars);
        switch (action.getCode())
        {
        case 900:
        {
            // An empty path is passed as null, which createIntent turns into the root folder "/".
            final Intent intent = FileSelect.createIntent(service, file.getPath().length() == 0 ? null : file.getPath(), FileKind.File, null,
                action.getBoolArg(2).getValue(), false);
            service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }
        case 412:
        {
            final String var = text(service, action, 3, vars);
            final String match = text(service, action, 1, vars);
            // An empty pattern becomes "*"; argument 2 goes to PatternFileFilter with it.
            final String [] names = file.list(new PatternFileFilter(service, action.getBoolArg(2).getValue(), match.length() == 0 ? "*" : match));
            // list gives null when the path is not a readable folder, which fails the action.
            if (names == null)
                return false;
            // Sorted so numbering is stable; full paths are stored as var1, var2 and so on.
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++)
                Variables.storeVarIn(service, var + (i + 1), new File(file, names [i]).getPath(), true, vars);
            // Clears leftovers from an earlier, longer list: with 3 names into f, f4, f5 and
            // onward are cleared up to the first undefined one.
            for (int i = names.length + 1; Variables.isVarDefined(service, var + i, vars); i++)
                Variables.clearVars(service, var + i, false, false, true, vars);
            return true;
        }
        case 409:
            // Argument 1 picks -p or mkdirs, which also create missing parents.
            if (root(action, 2))
                return su("mkdir " + (action.getBoolArg(1).getValue() ? "-p " : "") + quote(file));
            return action.getBoolArg(1).getValue() ? file.mkdirs() : file.mkdir();
        case 408:
            if (root(action, 2))
                return su("rm " + (action.getBoolArg(1).getValue() ? "-r " : "") + quote(file));
            // Without root only folders are deleted; a plain file gives false.
            if (!file.isDirectory())
                return false;
            return action.getBoolArg(1).getValue() ? delete(file) : file.delete();
        case 405:
        case 404:
        case 400:
        {
            File to = file(service, action, 1, vars);
            // With root, 400 becomes mv and the other two cp -r, whether the source is a file or a
            // folder.
            if (root(action, 2))
                return su((action.getCode() == 400 ? "mv " : "cp -r ") + quote(file) + " " + quote(to));
            // == and != have equal precedence and group left to right, so this reads (code is 405)
            // != isDirectory: 405 needs a folder, 400 and 404 need a file, and a missing source
            // always fails.
            if (!file.exists() || action.getCode() == 405 != file.isDirectory())
                return false;
            // A file copied or moved onto a folder lands inside it under its own name.
            if (to.isDirectory() && action.getCode() != 405)
                to = new File(to, file.getName());
            // A move tries renameTo first and falls back to copying and then deleting the source.
            if (action.getCode() == 400 && file.renameTo(to))
                return true;
            copy(file, to);
            // A copy succeeds once copy returns; a move reports whether the recursive delete of
            // the source worked.
            return action.getCode() != 400 || delete(file);
        }
        case 406:
        {
            if (root(action, 2))
                return su("rm " + quote(file));
            if (!file.isFile())
                return false;
            // Argument 1 is the number of overwrite passes, 0 when unset, in which case the file
            // is only deleted.
            shred(file, ExecuteService.intArg(service, action, 1, vars, 0));
            return file.delete();
        }
        case 102:
        {
            String mime = text(service, action, 1, vars);
            // With no type given, it is looked up from the name's extension, e.g. "a.png" asks for
            // "png"; an unknown extension leaves it null.
            if (mime.length() == 0)
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            service.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }
        case 417:
        case 415:
        case 416:
        {
            // The whole file is read as UTF-8 before any check, so a missing file throws and the
            // action fails.
            final String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // 417 keeps the variable name in argument 1; 415 and 416 use argument 1 for the number
            // and 2 for the name.
            final String var = text(service, action, action.getCode() == 417 ? 1 : 2, vars);
            if (action.getCode() == 417)
            {
                Variables.storeVarIn(service, var, content, true, vars);
                return true;
            }
            // the line or paragraph (blank-line separated) whose 1-based number argument 1 gives
            final Integer n = AppUtils.parseInteger(text(service, action, 1, vars));
            final String [] parts = content.split(action.getCode() == 415 ? "\r?\n" : "(\r?\n){2,}", -1);
            // No number, 0, or a number past the last part fails without touching the variable.
            if (n == null || n.intValue() < 1 || n.intValue() > parts.length)
                return false;
            Variables.storeVarIn(service, var, parts [n.intValue() - 1], true, vars);
            return true;
        }
        case 410:
        {
            final String text = text(service, action, 1, vars) + (action.getBoolArg(3).getValue() ? "\n" : "");
            // Argument 2 appends to the file; otherwise it is truncated first.
            try (OutputStream out = new FileOutputStream(file, action.getBoolArg(2).getValue()))
            {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        }
        case 422:
            // Extracts beside the archive, into its parent folder; argument 1 then deletes the
            // archive.
            unzip(file, file.getParentFile());
            return !action.getBoolArg(1).getValue() || file.delete();
        case 420:
        {
            // The archive is the source path plus ".zip", e.g. "docs" gives "docs.zip" beside it,
            // replacing any file of that name.
            final File zip = new File(file.getPath() + ".zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
            {
                out.setLevel(ExecuteService.intArg(service, action, 2, vars, 8));
                zip(file, file.getName(), out);
            }
            // Argument 1 deletes the source only after the try block has closed the archive.
            return !action.getBoolArg(1).getValue() || delete(file);
        }
        case 124:
            // arg 0 picks the mount point from its one option, /system
            return su("mount -o remount," + (action.getBoolArg(1).getValue() ? "rw" : "ro") + " /system");
        default:
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return false;
        }
    }

    static String text(ExecuteService service, Param action, int argIndex, Bundle vars)
    {
        final String text = ExecuteService.getArgValue(service, argIndex, action, vars);
        return text == null ? "" : text;
    }

    // an int argument, or the number in the variable it names; dflt when unset or not a number
    // a path argument; relative paths are on external storage
    static File file(ExecuteService service, Param action, int argIndex, Bundle vars)
    {
        if (argIndex >= action.getArgCount() || !(action.getArg(argIndex) instanceof TextArg))
            return null;
        final File f = new File(text(service, action, argIndex, vars));
        final File sd = AppUtils.getExternalStorageDir();
        // A relative path is resolved under external storage, e.g. "notes/a.txt" becomes
        // S/notes/a.txt for storage folder S; with no storage folder it stays relative.
        return f.isAbsolute() || sd == null ? f : new File(sd, f.getPath());
    }

    static boolean delete(File file)
    {
        // listFiles gives null for a plain file, which ends the recursion; failures below are
        // ignored and only the top delete decides the result.
        final File [] kids = file.listFiles();
        if (kids != null)
            for (File kid : kids)
                delete(kid);
        return file.delete();
    }

    // overwrites the file's bytes with zeros the given number of times
    static void shred(File file, int times) throws IOException
    {
        // Mode "rws" writes content and metadata to storage synchronously on each write.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rws"))
        {
            // The buffer is at most 65536 bytes and no larger than the file: a 100000-byte file
            // gets 65536 then 34464 zero bytes per pass, an empty file none.
            final byte [] zeros = new byte [(int) Math.min(raf.length(), 65536)];
            for (int t = 0; t < times; t++)
            {
                // Each pass starts again at offset 0, overwriting the same bytes and leaving the
                // length unchanged.
                raf.seek(0);
                for (long left = raf.length(); left > 0; left -= zeros.length)
                    raf.write(zeros, 0, (int) Math.min(left, zeros.length));
            }
        }
    }

    private static void copy(File from, File to) throws IOException
    {
        if (from.isDirectory())
        {
            // Target folders are created as needed; an existing folder is merged into, and
            // same-named files there are replaced.
            if (!to.isDirectory() && !to.mkdirs())
                throw new IOException("can't make " + to);
            for (String name : from.list())
                copy(new File(from, name), new File(to, name));
        }
        else
            Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static void zip(File file, String name, ZipOutputStream out) throws IOException
    {
        if (file.isDirectory())
        {
            // Folders get their own entry ending in "/", so empty folders are kept; children are
            // named under their parent's path, e.g. docs/a.txt.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            for (String kid : file.list())
                zip(new File(file, kid), name + "/" + kid, out);
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }

    private static void unzip(File zip, File dir) throws IOException
    {
        // Each entry's canonical path must start with the folder's canonical path plus a
        // separator, else extraction stops with an IOException, possibly after earlier entries
        // were written.
        final String top = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip))))
        {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
            {
                final File out = new File(dir, e.getName());
                if (!out.getCanonicalPath().startsWith(top))
                    throw new IOException("entry outside " + dir + ": " + e.getName());
                if (e.isDirectory())
                    out.mkdirs();
                else
                {
                    out.getParentFile().mkdirs();
                    Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static boolean root(Param action, int argIndex)
    {
        return action.getBoolArg(argIndex).getValue();
    }

    private static String quote(File file)
    {
        // Wraps the path in single quotes for the shell and turns each quote inside into '\'' so
        // that it closes, escapes and reopens: a'b becomes 'a'\''b'.
        return "'" + file.getPath().replace("'", "'\\''") + "'";
    }

    // runs a command as root through su; true when it exits with 0
    static boolean su(String command) throws IOException
    {
        // Runs su -c with the whole command as one argument; error output is merged into standard
        // output.
        final Process p = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
        try
        {
            // Blocks until the command ends; an interrupt kills the process and fails the action.
            return p.waitFor() == 0;
        }
        catch (InterruptedException e)
        {
            p.destroy();
            return false;
        }
    }
}
