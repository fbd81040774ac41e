/*
 * Holds three name-to-File lookups, for templates, resources and last images, each in a plain
 * HashMap that starts empty. Last images also keep a modification time per name, stored by
 * setLastImage and read back by getLastImageHash.
 */
package de.tordelia.wizepanel.ide.wpserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class FileManager
{
	private final Map<String, File> templates;
	private final Map<String, File> resources;
	private final Map<String, File> last_images;
	private final Map<String, Long> last_images_mtimes;

	public FileManager()
	{
		templates = new HashMap<String, File>();
		resources = new HashMap<String, File>();
		last_images = new HashMap<String, File>();
		last_images_mtimes = new HashMap<String, Long>();
	}
	
	public File getTemplate(String name)
	{
		return templates.get(name);
	}
	
	public void setTemplate(final String name, final File path)
	{
		templates.put(name, path);
	}
	
	public File getResource(String name)
	{
		return resources.get(name);
	}
	
	public void setResource(final String name, final File path)
	{
		resources.put(name, path);
	}
	
	public File getLastImage(final String name)
	{
		return last_images.get(name);
	}
	
	public void setLastImage(final String name, final File path, long mod_time)
	{
		last_images.put(name, path);
		last_images_mtimes.put(name, mod_time);
	}
	
	/**
	 * Returns the modification time passed to setLastImage, or -1 for a name never stored.
	 */
	public long getLastImageHash(final String name)
	{
		if (!last_images_mtimes.containsKey(name)) {
			return -1;
		}
		
		return last_images_mtimes.get(name);
	}
}
