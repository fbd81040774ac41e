/*
 * Static file helpers with no shared state: channel-based copy and move, path resolution with
 * ${...} placeholder expansion against the home folder, UTF-8 text reading and writing, name
 * splitting, unique file creation, recursive deletion, URL download and an http(s) check.
 * getAbsoluteFileExt relies on expandPathPlaceholders and WpCore.homeDir. getUniqueFile relies on
 * generate_unique_filename, which builds on getBasename and getExtension.
 */
package de.tordelia.wizepanel.core;

import de.tordelia.wizepanel.core.locator.WpSystemLocator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WpFileUtils {

    public static void copyFile(WpFile src, WpFile dest) throws IOException {
        WpFileUtils.copyFile(src.getJavaFile(), dest.getJavaFile());
    }

    public static void copyFile(File src, File dest) throws IOException {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dest); ) {

            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();

            try {
                // Each transferTo call is capped at 64 MiB minus 32 KiB. It may move fewer bytes
                // than asked, so the loop advances position by the returned count until the whole
                // size is copied; an empty source leaves an empty destination.
                int maxCount = (64 * 1024 * 1024) - (32 * 1024);
                long size = inChannel.size();
                long position = 0;
                while (position < size) {
                    position += inChannel.transferTo(position, maxCount, outChannel);
                }
            } catch (IOException e) {
                throw e;
            }
        }
    }

    /**
     * Copies, then deletes the source. If that delete fails, the copy is removed before throwing,
     * so the file does not end up in both places.
     */
    public static void moveFile( File src, File dest) throws IOException {
        WpFileUtils.copyFile(src, dest);
        if( ! src.delete()) {
            dest.delete();
            throw new IOException("Could not delete source");
        }
    }


    /**
     * Absolute input is returned unchanged. Otherwise placeholders are expanded, and a
     * still-relative result is placed under the home folder; with WIZEPANEL_HOME unset,
     * "logs/a.txt" becomes "./logs/a.txt".
     */
    public static File getAbsoluteFileExt( String file){
        File fi = new File( file);
        if(fi.isAbsolute()) {
            return fi;
        } else {
            file = expandPathPlaceholders( file);
            fi = new File( file);
            if(fi.isAbsolute()) {
                return fi;
            } else {
                return new File( WpCore.homeDir() + File.separator + file);
            }
        }
    }

    public static final String WP_SHELL_VAR_PREFIX_SEPARATOR=":";
    public static final String WP_SHELL_VAR_PREFIX_ENV_VAR="env_var";
    public static final String WP_SHELL_VAR_PREFIX_WP_PROP="wp_prop";

    /**
     * Repeats whole passes until one finds no ${...}, so placeholders inside replacement values
     * are expanded as well. Unknown names become empty, and separators in replacements become '/'.
     */
    public static String expandPathPlaceholders(String value) {
        Pattern p=Pattern.compile("\\$\\{(.+?)\\}");
        boolean changed = true;

        String tempValue = value;
        StringBuffer result= new StringBuffer();
        boolean appended = false;

        do {
            changed = false;
            Matcher mm=p.matcher(tempValue);

            while (mm.find()) {
                // Content between the braces
                String variableName=mm.group(1);

                String replacement=null;

                // If we detect a prefix: separator, we have to do specific things
                int separatorPos = variableName.indexOf(WP_SHELL_VAR_PREFIX_SEPARATOR);
                // The prefix test looks for "env_var" or "wp_prop" anywhere in the name, and
                // wp_prop is checked second, so it wins if both appear. For "${env_var:HOME}",
                // separatorPos is 7 and the name looked up is "HOME".
                if( separatorPos >= 0) {
                    if (variableName.indexOf(WP_SHELL_VAR_PREFIX_ENV_VAR) >= 0) {
                        // Handle environment variables, as written like ${env_var:HOME}
                        String envVariableName = variableName.substring(separatorPos + 1);
                        replacement = System.getenv(envVariableName);
                    }

                    if (variableName.indexOf(WP_SHELL_VAR_PREFIX_WP_PROP) >= 0) {
                        // Handle Wizepanel properties, as written like ${wp_prop:NAME}
                        String wpVariableName = variableName.substring(separatorPos + 1);
                        replacement = WpSystemLocator.getLocator().getProperty( wpVariableName);
                    }
                } else {
                    replacement = System.getenv(variableName);
                }

                if(replacement == null) {
                    replacement = "";
                }

                // The result is cleared at a pass's first match because tempValue already holds
                // the previous pass's full text.
                if (changed == false) {
                    result.setLength(0);
                }
                mm.appendReplacement(result,
                        Matcher.quoteReplacement(replacement.replace(File.separatorChar, '/')));
                changed = true;
            }

            // The tail is appended after any pass with matches, or once when the very first pass
            // finds none. A later empty pass leaves result as the finished text.
            if (changed == true || (changed == false && appended == false)) {
                mm.appendTail(result);
                appended = true;
            }
            tempValue = result.toString();
        } while (changed == true);

        return result.toString();
    }

    /**
     * Decodes the file as UTF-8.
     */
    public static String readTextFile(File f) {
        return WpFileUtils.readTextFile( f, Charset.forName("UTF-8"));
    }

    public static String readTextFile(File file, Charset charset) {
        StringBuffer text = new StringBuffer();
        try (FileInputStream fstream = new FileInputStream(file); ) {
            InputStreamReader isr = new InputStreamReader(fstream, charset);
            // Reads one char at a time; any exception, including a missing file, makes the method
            // return null instead of throwing.
            try (Reader reader = new BufferedReader(isr)) {
                int ch;
                while ((ch = reader.read()) > -1) {
                    text.append((char) ch);
                }
            }
            return text.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeTextToFile( String fi, String str) {
        return WpFileUtils.writeTextToFile( new File( fi), str, Charset.forName("UTF-8"));
    }

    public static boolean writeTextToFile( File fi, String str) {
        return WpFileUtils.writeTextToFile( fi, str, Charset.forName("UTF-8"));
    }

    /**
     * Overwrites the file; on any failure it prints the stack trace and returns false.
     */
    private static boolean writeTextToFile( File fi, String str, Charset charset) {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream( fi), charset))) {
            writer.append(str);
            writer.flush();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the lowercased text after the last dot, for example "Report.CSV" gives "csv".
     * Returns null when there is no dot or the dot is the first or last character, as in ".bashrc"
     * or "a.".
     */
    public static String getExtension( String filename) {
        String ext = null;
        int i = filename.lastIndexOf('.');
            if (i > 0 &&  i < filename.length() - 1) {
                ext = filename.substring(i+1).toLowerCase();
            }
            return ext;
    }
    public static String getBasename( String filename) {
        String ext = WpFileUtils.getExtension( filename);
        if (ext == null) {
            return filename;
        }
        // Cuts the extension and its dot by length: "a.TXT" has extension length 3, giving "a".
        return filename.substring( 0, filename.length() - ext.length() - 1);
    }

    public static boolean isPath( String filename) {
        return filename.contains("/") || filename.contains("\\");
    }

    public static boolean deleteFile( String fname) {
        File f = new File( fname);
        if( f.exists()) {
            return     f.delete();
        }
        // False means either that the file did not exist or that the delete failed.
        return false;
    }

    private static String generate_unique_filename( String fname) {
        String test_fname = fname;
        String basename = WpFileUtils.getBasename( fname);
        String ext = WpFileUtils.getExtension( fname);
        while( new File(test_fname).exists()) {
            // Appends the first eight characters of a random UUID, for example "out.csv" becomes
            // "out_xxxxxxxx.csv", retrying until the name is unused.
            String uuidStr = UUID.randomUUID().toString().substring( 0, 8);
            test_fname = basename + "_" + uuidStr + (ext != null ? "." + ext : "");
        }
        return test_fname;
    }

    public static File getUniqueFile( String filename) {
        do {
            String name = generate_unique_filename(filename);
            try {
                File f = new File(name);
                // createNewFile checks and creates in one step, so a name taken after
                // generate_unique_filename looked is rejected and the loop picks another name.
                if (f.createNewFile()) {
                    return f;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // An exception, such as a missing parent folder, ends the loop with null.
                return null;
            }
        } while( true);
    }

    public static void deleteDirectory(File directory) throws IOException {
        if( directory.isDirectory()) {
            // Deletes children depth-first before their folder; the first failure throws and
            // leaves the rest in place.
            for (File child : directory.listFiles())
                deleteDirectory(child);
        }

        if ( ! directory.delete())
        {
            throw new FileNotFoundException("Failed to delete file: " + directory.getAbsolutePath());
        }
    }

    public static String downloadFile( String address, Charset charset) throws Exception {
        URL url = new URL(address);
        InputStream is = new BufferedInputStream(url.openStream());
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        byte[] byteChunk = new byte[1024];
        int n;

        int total =0;
        try {
            // Buffers the whole body in memory, 1 KiB per read.
            while ( (n = is.read(byteChunk)) != -1 ) {
                byteOut.write(byteChunk, 0, n);
            }
            byteOut.close();
        } finally {
            is.close();
        }
        String result = null;
        // A null charset decodes with the platform default.
        if( charset != null)
            result = new String( byteOut.toByteArray(), charset);
        else
            result = new String( byteOut.toByteArray());

        return result;
    }

    public static boolean isWeb( String s) {
        try {
            URL check = new URL(s);
            // True only for http or https, in any letter case; text that is not a URL gives false.
            if(
                    !check.getProtocol().equalsIgnoreCase("http") &&
                            !check.getProtocol().equalsIgnoreCase("https")
            )
                return false;
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
