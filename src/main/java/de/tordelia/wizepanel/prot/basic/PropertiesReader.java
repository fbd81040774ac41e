/*
 * Loads a set of properties once from a classpath resource built from a folder path and a file
 * name, and falls back to an in-memory set holding only the version key with its default value
 * when the resource is not found. readConf does the load under the class lock and marks the class
 * as initialised; getString and getStringList call it before each lookup, so the first lookup
 * triggers the load and later ones reuse the result. reReadConf clears the flag to force a fresh
 * load, which is what makes a file name changed through setPropertyFileName take effect once a
 * load has happened.
 */
package de.tordelia.wizepanel.prot.basic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Load the tool properties.
 */
public class PropertiesReader
{
	public final static String WP_PROPERTY_WS_VER = "wizepaneltools.version";
	public final static String WP_PROPERTY_WS_VER_DEFAULT = "v1.1.1";

	/**
	 * A single "key=value" line ending in CRLF, parsed by Properties.load just like a file's
	 * content.
	 */
	private final static String WP_PROPERTY_WS_DEFAULT_SET =
							PropertiesReader.WP_PROPERTY_WS_VER + "=" + PropertiesReader.WP_PROPERTY_WS_VER_DEFAULT + "\r\n";
	
	// location of the properties file. Default filename;folder
	// path
	private static String PropertyFilePathKey    = "de/tordelia/wizepanel/prot/conf/";
	private static String PropertyFileName       = "wizepaneltools.properties";
	private static String 
			PropertyStringListDelimiters         = ","; 
	
	private static String PropertyFileFullName   = "";
	private static boolean isInit               = false;
	private static Properties properties        = null;
	private static ClassLoader classLoader      = null;

	
	/**
	 * Default constructor. 
	 */
	private PropertiesReader()
	{
		super();
		if (!PropertiesReader.isInit)
		{
			PropertiesReader.readConf();
		}
	}
	
	
	/**
	 * Get the raw value for the given key.
	 * 
	 * @return - String
	 */
	public static String getString(final String key)
	{
		PropertiesReader.readConf();
		
		return PropertiesReader.properties.getProperty(key);
	}
	
	
	/**
	 * Get the value for the given key split into a list.
	 */
	public static List<String> getStringList(final String key)
	{
		final List<String> lRetVal = new ArrayList<String>();
		final String       sValue  = PropertiesReader.getString(key);

		if (sValue != null)
		{
			// Each character of the delimiter string acts as a separate delimiter and empty tokens
			// are dropped, e.g. "a,,b" gives [a, b].
			final StringTokenizer st = new StringTokenizer(sValue,
												           PropertyStringListDelimiters);

			while (st.hasMoreTokens())
			{
				lRetVal.add(st.nextToken());
			}
		}

		return lRetVal;
	}

	/**
	 * Read the current property file.
	 */
	public static synchronized Properties readConf()
	{
		InputStream is = null;
		
		if (!PropertiesReader.isInit)
		{
			try
			{
				PropertyFileFullName = PropertyFilePathKey + PropertyFileName;

				// The context class loader is tried first and the system loader second; the loader
				// is kept, so later reloads use the same one, even from other threads.
				if (PropertiesReader.classLoader == null)
				{
					PropertiesReader.classLoader = Thread.currentThread().
													getContextClassLoader();
				}

				if (PropertiesReader.classLoader == null)
				{
					PropertiesReader.classLoader = ClassLoader.
														getSystemClassLoader();
				}

				is = PropertiesReader.classLoader.getResourceAsStream(
														PropertyFileFullName);


				boolean bReadDef = false;
				if (is != null)
				{
					bReadDef = false;;
				}
				else
				{
					bReadDef = true;
				}

				// A missing resource is replaced by the default set, so lookups still find the
				// version key.
				if (bReadDef == true)
				{
					is = new ByteArrayInputStream(PropertiesReader.WP_PROPERTY_WS_DEFAULT_SET.getBytes());
				}

				if (is != null)
				{
					PropertiesReader.readProperties(is);
					
					PropertiesReader.isInit = true;
				}
			}
			finally
			{
				// The stream is closed whether or not loading succeeded, and a failure to close is
				// ignored.
				try
				{
					if (is != null)
					{
						is.close();
					}
				}
				catch (IOException e)
				{
					// ignore
				}
			}
		}

		return properties;
	}

	/**
	 * remove old properies and reread the current properties file.
	 * @return
	 */
	public static synchronized Properties reReadConf()
	{
		PropertiesReader.isInit = false;
		
		return PropertiesReader.readConf();
	}
	
	/**
	 * Read the properties information from file. 
	 * 
	 * @param is
	 */
	private static void readProperties(final InputStream is)
	{
		try
		{
			// A new object is created on each load, so keys from a previously loaded file do not
			// carry over.
			PropertiesReader.properties = new Properties();
			PropertiesReader.properties.load(is);
		}
		catch (IOException e)
		{
			// ignore
		}
	}

	public static String getPropertyStringListDelimiters() {
		return PropertyStringListDelimiters;
	}


	/**
	 * Takes effect on the next getStringList call without a reload.
	 */
	public static void setPropertyStringListDelimiters(
									final String propertyStringListDelimiters) {
		PropertyStringListDelimiters = propertyStringListDelimiters;
	}

	public static String getPropertyFileName() {
		return PropertyFileName;
	}

	/**
	 * Only read when the next load happens, i.e. after reReadConf once the class is initialised.
	 */
	public static void setPropertyFileName(final String propertyFileName) {
		PropertyFileName = propertyFileName;
	}
}
