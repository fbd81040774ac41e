package de.tordelia.wizepanel.upi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.restlet.engine.util.Base64;

/**
 * Static helpers for Base64 payloads and URL encoding.
 */
public class UpiUtils {
    /**
     * Converts a file to a Base64 encoded string.
     */
    public static String file2base64(String filename) {
        try {
            // Reading a Image file from file system
            File imageFile = new File(filename);
            try (FileInputStream imageInFile = new FileInputStream(imageFile)) {
                byte imageData[] = new byte[(int) imageFile.length()];
                imageInFile.read(imageData);

                // Converting Image byte array into Base64 String
                return Base64.encode(imageData, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts data byte array to base64 encoded string.
     *
     * @param dataBytes
     * @return Base64 encoded string
     */
    public static String data2base64(final byte[] dataBytes) {
        // Same encoding as file2base64: one line without breaks.
        return Base64.encode(dataBytes, false);
    }

    /**
     * Converts Base64 encoded string to byte array.
     * @param base64Data
     * @return byte array
     */
    public static byte[] base642data(String base64Data) {
        return Base64.decode(base64Data);
    }

    /**
     * Decodes Base64 image and saves it to the specified file.
     * @param base64Data
     * @param filename
     * @throws Exception
     */
    public static void base642file(String base64Data, String filename) throws Exception {
        // Converting a Base64 String into Image byte array
        byte[] imageByteArray = Base64.decode(base64Data);
        // Write a image byte array into file system
        try (FileOutputStream imageOutFile = new FileOutputStream(filename)) {
            imageOutFile.write(imageByteArray);
        }
    }

    /**
     * Decodes a Base64 image string.
     *
     * @param base64Data Base64 encoded string.
     * @return UPI data.
     */
    public static byte[] base642file(String base64Data) {
        // Converting a Base64 String into Image byte array
        return Base64.decode(base64Data);
    }

    /**
     * UTF8-encoding
     */
    private static final String DEFAULT_URL_ENCODER_ENCODING = "UTF-8";

    /**
     * Form encoding: a space becomes "+" and reserved characters become %XX. For example, "a b/c"
     * gives "a+b%2Fc". A null str throws NullPointerException.
     */
    public static String urlencode(String str)
    {
        try {
            str = URLEncoder.encode(str, DEFAULT_URL_ENCODER_ENCODING);
        } catch (UnsupportedEncodingException ex) {

        }
        return str;
    }
}
