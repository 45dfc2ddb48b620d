/*
 * Keeps named AES keys in a static in-memory map shared by all callers, and uses them to seal and
 * open text. A key is derived from a passphrase with PBKDF2, installed by set or check, fetched by
 * cipher for each encrypt or decrypt, and removed by clear or reset. The sealed form is Base64 of
 * a random 16-byte IV followed by the AES-CBC cipher text, so the same text seals differently each
 * time. All map access is synchronized on the class.
 */
package net.ixletro.android.tasker;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption keys, by name, held in memory: a key is made from a passphrase, used to encrypt
 * and decrypt texts (AES, Base64 of IV and cipher text), and forgotten when the job is done.
 */
final class CryptKeys {
    /** Files that the encrypt-file actions made end with this. */
    static final String FILE_SUFFIX = ".enc";
    private static final int ITERATIONS = 1000;
    private static final int IV_LENGTH = 16;

    private static final Map keys = new HashMap(); // String name -> byte[] key

    private CryptKeys() {
    }

    private static byte[] derive(String passphrase, byte[] salt, int iterations) {
        try {
            // 128 bits of PBKDF2 output make an AES-128 key; a failing factory or spec is rethrown
            // as an unchecked exception.
            PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, iterations, 128);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Installs the key that passphrase and salt give when the name has none. true when the
     * name's key is that key.
     */
    static synchronized boolean check(String name, String passphrase, String salt, int iterations) {
        // The key is derived even when the name already has one, so a later call with another
        // passphrase leaves the stored key in place and returns false.
        byte[] key = derive(passphrase, salt.getBytes(StandardCharsets.UTF_8), iterations);
        if (!keys.containsKey(name))
            keys.put(name, key);
        return Arrays.equals((byte[]) keys.get(name), key);
    }

    /** A key from a passphrase the user entered; the settings are the caller's, not read here. */
    static synchronized void set(String name, String passphrase, SharedPreferences settings) {
        // The name doubles as the salt, with 1000 iterations, so the same name and passphrase
        // always give the same key.
        keys.put(name, derive(passphrase, name.getBytes(StandardCharsets.UTF_8), ITERATIONS));
    }

    static synchronized boolean hasKey(String name) {
        return keys.containsKey(name);
    }

    static synchronized void clear(String name) {
        keys.remove(name);
    }

    /** Forgets the key once an export or import that used it is done. */
    static void reset(String name) {
        clear(name);
    }

    private static Cipher cipher(String name, int mode, byte[] iv) throws GeneralSecurityException {
        byte[] key;
        // Only the map lookup is locked; the Cipher is built outside the lock, and a key cleared
        // in the meantime still serves this one call.
        synchronized (CryptKeys.class) {
            key = (byte[]) keys.get(name);
        }
        if (key == null)
            throw new GeneralSecurityException("no key " + name);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    /** An empty text, or any text when the name has no key, comes back unchanged. */
    static String encrypt(String name, String text) {
        if (text.length() == 0)
            return text;
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(name, Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte text pads to 16 bytes of cipher text, which makes 32 bytes with
            // the IV and 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.warn("CryptKeys", "encrypt: " + e.getMessage());
            return text;
        }
    }

    /** null when the text is not one that the name's key encrypted. */
    static String decrypt(String name, String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            // Sixteen bytes or fewer can hold no cipher text after the IV, so such input is
            // refused before any key is looked up.
            if (in.length <= IV_LENGTH)
                return null;
            byte[] plain = cipher(name, Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH))
                    .doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.warn("CryptKeys", "decrypt: " + e.getMessage());
            return null;
        }
    }

    /** An encrypted file. */
    static boolean matches(File file) {
        return file.isFile() && file.getName().endsWith(FILE_SUFFIX);
    }
}
