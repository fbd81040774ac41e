/*
 * Resolves a fixed set of typed settings from a property file into effective string values, and
 * keeps them in two maps. properties holds the raw file entries, while _props holds the resolved
 * values that the getters read. The constructor runs initProps, which loads the file lazily
 * through getNativeProperty and lets a file entry override each enum default. For file and
 * directory settings it also builds absolute paths below getApplHome and records missing paths in
 * errors. setProperty writes both maps, so saveProps persists set and resolved values alike, and
 * fileChanged reloads the file and resolves everything again.
 */
package de.tordelia.wizepanel.core.locator;

import de.tordelia.wizepanel.core.WpCore;
import de.tordelia.wizepanel.core.WpFileMonitor;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.WpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Base class for locators backed by a property file below the home directory.
 */
abstract public class AWpLocator implements WpFileMonitor.WpFileChangeListener {
	private String propFileFullName = "";
	/**
	 * Resolved values read by getProperty. This map is never cleared on reload, so keys outside
	 * the enum that were set through setProperty survive fileChanged.
	 */
	private final HashMap<String, String> _props;
	/**
	 * Raw file entries plus everything passed to setProperty; this is exactly what saveProps
	 * writes.
	 */
	private final Properties properties;
	private final List<String> errors;
	private final IWpLocatorPropertyType[] propTypeValues;

	public AWpLocator(final String propertyFileName, final IWpLocatorPropertyType[] propertyEnum) {
		this(propertyFileName, WpCore.homeDir(), propertyEnum);
	}

	public AWpLocator(final String propertyFileName, final String fileDirectory, final IWpLocatorPropertyType[] propertyEnum) {

		this._props = new HashMap<String, String>();
		this.properties = new Properties();
		this.errors = new LinkedList<String>();

		// Joined with a plain slash, e.g. home /opt/wp and conf/wizepanel.properties give
		// /opt/wp/conf/wizepanel.properties.
		this.propFileFullName = fileDirectory + "/" + propertyFileName;
		this.propTypeValues = propertyEnum;
		this.initProps(propertyEnum);
	}

	/**
	 * The folder that relative file and directory settings are taken from.
	 */
	protected String getApplHome() {
		return WpCore.homeDir();
	}

	protected void addFileChangeListener(final AWpLocator locator, final int intervalInSecs) {
		// Registers the given locator against this locator's own file, converting the interval
		// from seconds to milliseconds.
		WpFileMonitor.getInstance().addFileChangeListener(locator, this.propFileFullName, intervalInSecs * WpTimeUtils.MILLIS_PER_SECOND);
	}

	@Override
	public void fileChanged(final String fileName) {
		// Clearing first drops keys removed from the file, since Properties.load only adds;
		// unsaved values from setProperty are dropped too, and initProps then recomputes every
		// enum entry.
		this.properties.clear();
		this.loadNativeProperties();
		this.initProps(this.propTypeValues);
	}

	public void loadNativeProperties() {
		// A missing or unreadable file leaves properties as they were, and no error is reported.
		try (FileInputStream in = new FileInputStream(new File(this.propFileFullName))) {
			this.properties.load(in);
		} catch (final FileNotFoundException e) {
			// swallow
		} catch (final IOException e) {
			// swallow
		}
	}

	public String getNativeProperty(final String key) {
		// Empty means nothing is loaded yet. With a missing file, each call retries the load until
		// setProperty or a successful load puts an entry in.
		if (this.properties.isEmpty())
			this.loadNativeProperties();

		return this.properties.getProperty(key);
	}

	public String getProperty(final String key) {
		// Returns null for keys that initProps never resolved and that were never set.
		return this._props.get(key);
	}

	public String getProperty(final IWpLocatorPropertyType key) {
		return this.getProperty(key.getName());
	}

	public void setProperty(final String key, final String value) {
		this._props.put(key, value);
		// Mirrored into properties so that saveProps stores it. Properties is a Hashtable and
		// rejects a null value with a NullPointerException.
		this.properties.put(key, value);
	}

	public void setProperty(final IWpLocatorPropertyType key, final String value) {
		this.setProperty(key.getName(), value);
	}

	public String getString(final String key) {
		return this.getProperty(key);
	}

	public String getString(final IWpLocatorPropertyType key) {
		return this.getString(key.getName());
	}

	public boolean getBoolean(final IWpLocatorPropertyType key) {
		return WpUtils.str2bool(this.getProperty(key));
	}

	public void setString(final String key, final String value) {
		this.setProperty(key, value);
	}

	public void setString(final IWpLocatorPropertyType key, final String value) {
		this.setString(key.getName(), value);
	}

	public int getInt(final String key) {
		// Integer.parseInt throws NumberFormatException on null or non-numeric text; e.g. "-1"
		// gives -1.
		return Integer.parseInt(this.getString(key));
	}

	public int getInt(final IWpLocatorPropertyType key) {
		return this.getInt(key.getName());
	}

	public void setInt(final String key, final int value) {
		this.setString(key, Integer.toString(value));
	}

	public void setInt(final IWpLocatorPropertyType key, final int value) {
		this.setString(key.getName(), Integer.toString(value));
	}

	public void initProps(final IWpLocatorPropertyType[] propArray) {
		// Each run rebuilds the list, so getErrors reflects only the latest resolution.
		this.errors.clear(); // reset errors / warnings list
		if (0 >= propArray.length)
			return;
		for (final IWpLocatorPropertyType t : propArray) {
			String val = t.getValue();
			try {
				if (t.isFileOrDirectory()) {
					// the value is a file or directory name, so make sure the absolute base path is added
					val = new File(this.getApplHome()).getAbsolutePath() + "/" + val;
					// an entry in the property file overrides the default
					final String propertyVal = this.getNativeProperty(t.getName());
					// An absolute entry is taken as it is, a relative one from the home directory.
					// For example, home /opt/wp and entry conf/x give /opt/wp/conf/x.
					if (null != propertyVal)
						val = new File(propertyVal).isAbsolute() ? propertyVal : new File(this.getApplHome(), propertyVal).getAbsolutePath();
					// A missing path is only reported; the value is still stored below.
					if (!new File(val).exists()) {
						final String resStr = t.getName() + ": File/Directory does not exist: " + val;
						this.errors.add(resStr);
					}
				} else {
					// an entry in the property file overrides the default
					final String propertyVal = this.getNativeProperty(t.getName());
					if (null != propertyVal)
						val = propertyVal;
				}
			} catch (final MissingResourceException e) {
				// keep the current value
			}

			// Stored in both maps, so after construction properties also holds every default and
			// absolute path, and saveProps writes them all out.
			this.setProperty(t.getName(), val);
		}
	}

	public void saveProps() {
		try (FileOutputStream out = new FileOutputStream(new File(this.propFileFullName))) {
			// Overwrites the whole file, and Properties.store adds a timestamp comment line. Write
			// errors are dropped silently.
			this.properties.store(out, "");
		} catch (final FileNotFoundException e) {
			// swallow
		} catch (final IOException e) {
			// swallow
		}
	}

	public List<String> getErrors() {
		// Returns the live list, which the next initProps empties and refills, including a run
		// triggered by fileChanged.
		return this.errors;
	}
}
