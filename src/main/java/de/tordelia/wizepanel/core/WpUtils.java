/*
 * Converts between strings and booleans, joins values with a separator, hashes text to SHA-1 hex,
 * and converts between int and String arrays. All of these are static methods with no shared
 * state.
 */
package de.tordelia.wizepanel.core;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Set;

public class WpUtils {
    public static String bool2str(boolean val) {
        return val ? "true" : "false";
    }

    /**
     * Only the exact lowercase "true" gives true; "TRUE", " true" and null all give false.
     */
    public static boolean str2bool(String val) {
        return val != null && val.equals("true") ? true : false;
    }

    /**
     * Appends glue after every chunk and then cuts the final glue off: glue ", " with "a" and "b"
     * builds "a, b, " and returns "a, b". A null chunk appears as "null".
     */
    public static String implode(String glue, Object ... chunks) {
        if (chunks == null || chunks.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Object _chunk : chunks) {
            builder.append(_chunk).append(glue);
        }
        return builder.substring(0, builder.length() - glue.length()).toString();
    }

    /**
     * Java chooses this overload over the Object version when every argument is a String; a
     * Set<String> chooses the Set version over the Collection one. All the overloads join in the
     * same way.
     */
    public static String implode(String glue, String ... chunks) {
        if (chunks == null || chunks.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String _chunk : chunks) {
            builder.append(_chunk).append(glue);
        }
        return builder.substring(0, builder.length() - glue.length()).toString();
    }

    public static String implode(String glue, Set<String> chunks) {
        if (chunks == null || chunks.size() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String _chunk : chunks) {
            builder.append(_chunk).append(glue);
        }
        return builder.substring(0, builder.length() - glue.length()).toString();
    }

    public static String implode(String glue, Collection<?> chunks) {
        if (chunks == null || chunks.size() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Object _chunk : chunks) {
            builder.append(_chunk).append(glue);
        }
        return builder.substring(0, builder.length() - glue.length()).toString();
    }

    /**
     * BigInteger's hex form drops leading zeros, so the result can be shorter than 40 characters;
     * a digest whose first byte is 0x0f starts with "f", not "0f". If hashing throws, the fallback
     * returns the message with every non-word character removed.
     */
    public static String sha1(String message) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            byte[] sha1hash = digest.digest(message.getBytes("UTF-8"));
            return (new BigInteger(1, sha1hash)).toString(16);
        } catch (Exception e) {
            return message.replaceAll("[^\\w]", "");
        }
    }

    public static String[] int2str(int[] old) {
        String[] new_ = new String[old.length];
        for (int i=0; i<old.length; i++) {
            new_[i] = String.valueOf(old[i]);
        }
        return new_;
    }

    /**
     * Maps every element that fails to parse, including a null element, to 0, so "abc" and "0"
     * come out the same.
     */
    public static int[] str2int(String[] old) {
        int[] new_ = new int[old.length];
        for (int i=0; i<old.length; i++) {
            try {
                new_[i] = Integer.parseInt(old[i]);
            } catch (NumberFormatException e) {
                new_[i] = 0;
            }
        }
        return new_;
    }
}
