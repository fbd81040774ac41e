/*
 * Wraps a path string that is made absolute and canonical once, in the constructor, and answers
 * existence, type, listing and deletion questions through a java.io.File built from that resolved
 * path. The typed constructor first expands path placeholders. An absolute result is used
 * directly, while a relative one is prefixed with a "${wp_prop:...}" placeholder holding the file
 * type's property name before it is resolved. Fields are assigned only in the constructors, so a
 * WpFile does not change after it is built.
 */
package de.tordelia.wizepanel.core;

import de.tordelia.wizepanel.core.locator.WpSystemLocator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class WpFile {
    /**
     * The name as passed, or for relative typed paths the placeholder-prefixed form;
     * resolvedFileName is what the File is built from.
     */
    private String originalFileName;
    private String resolvedFileName;
    private File javaFile;
    /**
     * Null when the one-argument constructor was used.
     */
    private WpFileType originalFileType;
    /**
     * Left empty unless the typed constructor received a relative path.
     */
    private String fileTypePropVarString = "";

    public WpFile( String fileName) {
        this.originalFileName = fileName;
        this.resolvedFileName = resolveFileName(this.originalFileName);
        this.javaFile = new File( this.resolvedFileName);
    }

    public WpFile( String relFileName, WpFileType originalFileType) {
        this.originalFileType = originalFileType;
        // Expansion happens before the absolute check, so a placeholder that expands to an
        // absolute path is not given the type prefix.
        String rel = WpFileUtils.expandPathPlaceholders(relFileName);
        File f = new File(rel);
        if( f.isAbsolute()) {
            this.originalFileName = rel;
            this.resolvedFileName = resolveFileName(this.originalFileName);
            this.javaFile = new File( this.resolvedFileName);
        } else {
            this.fileTypePropVarString = "${wp_prop:"+originalFileType.propName+"}";
            // E.g. rel "a/b.tpl" gives "${wp_prop:" + propName + "}/a/b.tpl", while a null or
            // empty rel leaves just the placeholder for the type's directory itself.
            this.originalFileName = fileTypePropVarString +(rel!=null&&!rel.isEmpty()?"/"+rel:"");
            this.resolvedFileName = resolveFileName(this.originalFileName);
            this.javaFile = new File(this.resolvedFileName);
        }
    }
    public WpFile( WpFileType originalFileType) {
       this("",originalFileType);
    }

    public boolean exists() {
        return javaFile.exists();
    }

    public boolean isDirectory() {
        return javaFile.isDirectory();
    }

    public boolean isFile() {
        return javaFile.isFile();
    }

    /**
     * Like java.io.File.list, returns null when the path is not a directory or an I/O error
     * occurs.
     */
    public String[] list() {
        return javaFile.list();
    }

    public boolean delete() {
        return javaFile.delete();
    }

    /**
     * Matches a plain, case-sensitive suffix, so pass ".png" rather than "png" to avoid matching
     * names such as "xpng".
     */
    public String[] list( final String extension) {
        return javaFile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(extension);
            }
        });
    }

    /**
     * The canonical form removes "." and ".." and follows symbolic links; if that throws
     * IOException the plain absolute path is used, so construction does not fail on it.
     */
    private String resolveFileName( String fileName) {
        try {
            return WpFileUtils.getAbsoluteFileExt( fileName).getCanonicalPath();
        } catch (IOException e) {
            return WpFileUtils.getAbsoluteFileExt( fileName).getAbsolutePath();
        }
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public String getResolvedFileName() {
        return resolvedFileName;
    }

    public WpFileType getOriginalFileType() {
        return originalFileType;
    }

    public File getJavaFile() {
        return javaFile;
    }

    /**
     * Each constant holds a WpSystemLocator directory property name, which the typed constructor
     * embeds in the placeholder for relative paths.
     */
    public enum WpFileType {
        TEMPLATE_FILE(WpSystemLocator.WpSystemLocatorPropType.TEMPLATES_DIR.getName()), LANGUAGE_FILE(WpSystemLocator.WpSystemLocatorPropType.LANGUAGES_DIR.getName()),
        IMAGE_FILE(WpSystemLocator.WpSystemLocatorPropType.IMAGES_DIR.getName()), CURSOR_FILE(WpSystemLocator.WpSystemLocatorPropType.CURSORS_DIR.getName()),
        FACTORY_IMAGE_FILE(WpSystemLocator.WpSystemLocatorPropType.FACTORY_IMAGES_DIR.getName()),
        EVENT_FILE(WpSystemLocator.WpSystemLocatorPropType.EVENTS_DIR.getName()), EVENT_SPOOL_FILE(WpSystemLocator.WpSystemLocatorPropType.EVENTS_SPOOL_DIR.getName()),
        RESOURCE_WATCH_FILE(WpSystemLocator.WpSystemLocatorPropType.RESOURCES_WATCH_DIR.getName()), RESOURCE_CSV_WATCH_FILE(WpSystemLocator.WpSystemLocatorPropType.RESOURCES_CSV_WATCH_DIR.getName()),
        COMMAND_WATCH_FILE(WpSystemLocator.WpSystemLocatorPropType.COMMANDS_WATCH_DIR.getName()), COMMAND_WATCH_RESPONSE_FILE(WpSystemLocator.WpSystemLocatorPropType.COMMANDS_WATCH_RESPONSE_DIR.getName()),
        RESOURCE_FILE(WpSystemLocator.WpSystemLocatorPropType.RESOURCES_DIR.getName()),
        FINAL_RESOURCE_FILE(WpSystemLocator.WpSystemLocatorPropType.FINAL_RESOURCES_DIR.getName()),
        FINAL_IMG_RESOURCE_FILE(WpSystemLocator.WpSystemLocatorPropType.FINAL_IMG_RESOURCES_DIR.getName()),
        FINAL_IMG_SMALL_RESOURCE_FILE(WpSystemLocator.WpSystemLocatorPropType.FINAL_IMG_SMALL_RESOURCES_DIR.getName());

        private final String propName;
        private WpFileType( String propName) {
            this.propName = propName;
        }
    }
}
