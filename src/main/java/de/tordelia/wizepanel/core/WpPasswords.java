/*
 * Encrypts strings with AES under a key derived from a fixed passphrase, hex-encodes the
 * ciphertext, and wraps it in a three-underscore marker. decrypt acts only on strings that carry
 * the marker at both ends and returns all others unchanged. The key is derived once, when the
 * class is loaded.
 */
package de.tordelia.wizepanel.core;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class WpPasswords {
    private static final String passphrase = "CHANGE_ME_PASSPHRASE";
    private static final String transformation = "AES/ECB/PKCS5Padding";
    private static final String PASSWORD_BRACES = "___";
    /**
     * If init_key fails this is null; both cipher helpers then return their input unchanged,
     * because Cipher.init throws and the exception is caught.
     */
    private static final Key key = init_key();

    public static String decrypt( String str) {
        if( str.startsWith(PASSWORD_BRACES) && str.endsWith(PASSWORD_BRACES)) {
            return decrypt_string(str.substring(PASSWORD_BRACES.length(),
                    str.length() - PASSWORD_BRACES.length()));
        } else {
            return str;
        }
    }

    public static String encrypt( String str) {
        // Null or empty input gives an empty, unmarked string.
        if( str != null && !str.isEmpty()) {
            return PASSWORD_BRACES + encrypt_string(str) + PASSWORD_BRACES;
        }
        return "";
    }

    private static Key init_key() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA");
            sha.update(passphrase.getBytes());
            // Only the first 16 digest bytes are used, giving a 128-bit AES key.
            return new SecretKeySpec(sha.digest(), 0, 16, "AES");
        } catch (Exception e) {
            return null;
        }
    }

    private static String encrypt_string( String str) {
        try {
            Cipher c = Cipher.getInstance(transformation);
            c.init(Cipher.ENCRYPT_MODE, key);
            // Bytes come from the platform default charset, and decrypt_string decodes with the
            // same charset. PKCS5 padding rounds up to whole 16-byte blocks, so a 5-byte input
            // yields 16 bytes, which is 32 hex digits.
            byte[] output = c.doFinal( str.getBytes());
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < output.length; ++i)
                builder.append(String.format("%02x", output[i]));
            return builder.toString();
        } catch (Exception e) {
            return str;
        }
    }

    private static String decrypt_string( String str) {
        try {
            // Each pair of hex digits becomes one byte; if parsing or decryption fails, the hex
            // text itself is returned without markers.
            byte[] input = new byte[str.length() / 2];
            for (int i = 0; i < input.length; ++i) {
                input[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher c = Cipher.getInstance(transformation);
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] dec = c.doFinal(input);
            return new String( dec);
        } catch (Exception e) {
            return str;
        }
    }
}
