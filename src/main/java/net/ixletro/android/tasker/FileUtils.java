/*
 * Computes a file's SHA-1 by streaming it through MessageDigest in 8 KiB reads; the stream is
 * closed in finally whether or not hashing succeeds.
 */
package net.ixletro.android.tasker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class FileUtils {
    private FileUtils() {
    }

    /** The file's SHA-1 in lower-case hex, null when it can't be read. */
    static String getSha1(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            // read gives -1 at the end; the loop stops on any count of 0 or less.
            for (int n; (n = in.read(buf)) > 0; )
                digest.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest())
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // Any failure is logged and turned into null rather than thrown.
            Log.warn("FileUtils", "getSha1 " + file, e);
            return null;
        } finally {
            AppUtils.closeQuietly(in);
        }
    }
}
