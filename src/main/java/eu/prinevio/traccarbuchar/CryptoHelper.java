package eu.prinevio.traccarbuchar;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored settings with AES-GCM. The text form is Base64 of the 12-byte IV followed by the
 * ciphertext, so encrypting the same value twice gives different texts.
 */
public final class CryptoHelper {

    private static final String ALGO = "AES/GCM/NoPadding";
    private static final int    IV_LEN = 12;

    private CryptoHelper() {}

    /**
     * Every install uses the same AES-256 key: the 32-byte SHA-256 of a constant string. Changing
     * the string makes every stored value unreadable.
     */
    private static SecretKeySpec key() throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256")
                .digest("eu.prinevio.traccarbuchar/settings".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(k, "AES");
    }

    public static String encrypt(String plain) {
        try {
            // Each call gets a fresh random IV, because GCM must not reuse an IV under one key.
            byte[] iv = new byte[IV_LEN];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance(ALGO);
            // The 128-bit tag makes decrypt reject any changed byte. For example, "1000" becomes
            // 12 + 4 + 16 = 32 bytes, which is 44 Base64 characters.
            c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LEN + ct.length);
            System.arraycopy(ct, 0, out, IV_LEN, ct.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // A failure here is raised, never stored as a value.
            throw new IllegalStateException(e);
        }
    }

    /** Returns "" for an empty, damaged or foreign value; it never throws. */
    public static String decrypt(String enc) {
        try {
            byte[] in = Base64.decode(enc, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance(ALGO);
            // Bad Base64, input shorter than 12 bytes or a failed tag check all end in the catch
            // below.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LEN));
            return new String(c.doFinal(in, IV_LEN, in.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
