/*
 * Builds a name-to-value settings map from a list of property types. Each type's default value is
 * replaced by the matching entry in a properties file, read from a directory given by the caller.
 * Types marked as file or directory are resolved under the application home and checked for
 * existence, and any missing path ends the process with status 9. When the file monitor reports a
 * change, the file is reread, the map is rebuilt and every registered change listener is notified.
 * initProps runs inside the constructor, before subclass fields are assigned, so getApplHome must
 * not depend on them.
 */
package de.tordelia.wizepanel.core.locator;

import de.tordelia.wizepanel.core.WpFileMonitor;
import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.WpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;

public abstract class AWpLocator implements WpFileMonitor.WpFileChangeListener {

	private String propFileName = "";
	private String propFileDir = "";
	private String propFileFullName = "";

	private IWpLocatorPropertyType[] propTypeValues = null;

	/**
	 * Holds the resolved values read by the getters. properties mirrors the file's raw contents
	 * and is what saveProps writes out.
	 */
	private HashMap<String, String> _props = new HashMap<String, String>();
	private Properties properties = new Properties();

	public AWpLocator(String fileName, String fileDirectory,
			IWpLocatorPropertyType[] wpLocatorPropertyTypeValues) {
		if (null != fileName) {
			this.propFileName = fileName;
		}
		if (null != fileDirectory) {
			this.propFileDir = fileDirectory;
		}
		// Built from the arguments as passed, not from the two fields above. With "/opt/wp" and
		// "conf/wpservice.properties" it becomes "/opt/wp/conf/wpservice.properties".
		this.propFileFullName = fileDirectory + "/" + fileName;
		this.propTypeValues = wpLocatorPropertyTypeValues;
		initProps(wpLocatorPropertyTypeValues);
	}

	/**
	 * Registers the given locator as the listener for this locator's own file path with the shared
	 * WpFileMonitor instance.
	 */
	protected void addFileChangeListener(AWpLocator locator, int intervalInSecs) {
		WpFileMonitor.getInstance().addFileChangeListener(locator,
				this.propFileFullName, intervalInSecs);
	}

	public String buildPropFileDir(String propFileDirPropName,
			String defaultPropFileDir) {
		// Stays "" if reading the system property throws. The default is used only when the result
		// is null or empty, and a null default leaves that value as is.
		String propFileDir = "";

		try {
			propFileDir = System.getProperty(propFileDirPropName);
		} catch (Exception ex) {
		}
		if (null == propFileDir || 0 == propFileDir.length()) {
			if (null != defaultPropFileDir) {
				propFileDir = defaultPropFileDir;
			}
		}
		return propFileDir;
	}

	public void loadNativeProperties() {
		// A missing or unreadable file is ignored. Properties.load adds to the existing entries
		// rather than replacing them.
		try (FileInputStream in = new FileInputStream(new File(this.propFileFullName))) {
			this.properties.load(in);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	public String getNativeProperty(String propertyKey) {
		// Loads the file lazily on first use. If the file is empty or absent, the load is retried
		// on every call.
		if (properties.isEmpty()) {
			loadNativeProperties();
		}
		return properties.getProperty(propertyKey);
	}

	public String getProperty(String str) {
		return _props.get(str);
	}

	public String getProperty(IWpLocatorPropertyType propType) {
		return getProperty(propType.getName());
	}

	/**
	 * Setzt die Property auch auf dem Native Property Set.
	 * 
	 * @param name
	 *            property name
	 * @param value
	 *            property value
	 */
	public void setProperty(String name, String value) {
		// Writing to both maps makes the value visible to the getters at once and includes it in
		// the next saveProps.
		_props.put(name, value);
		this.properties.put(name, value);
	}

	public void setProperty(IWpLocatorPropertyType propType, String value) {
		setProperty(propType.getName(), value);
	}

	public String getString(String str) {
		return getProperty(str);
	}

	public String getString(IWpLocatorPropertyType propType) {
		return getString(propType.getName());
	}

	public boolean getBoolean(IWpLocatorPropertyType propType) {
		return WpUtils.str2bool(getProperty(propType));
	}

	public void setString(String name, String value) {
		setProperty(name, value);
	}

	public void setString(IWpLocatorPropertyType propType, String value) {
		setString(propType.getName(), value);
	}

	public int getInt(String str) {
		// Throws NumberFormatException when the property is unset or not a decimal integer.
		return Integer.parseInt(getString(str));
	}

	public int getInt(IWpLocatorPropertyType propType) {
		return getInt(propType.getName());
	}

	public void setInt(String name, int value) {
		setString(name, Integer.toString(value));
	}

	public void setInt(IWpLocatorPropertyType propType, int value) {
		setString(propType.getName(), Integer.toString(value));
	}

	public void initProps(IWpLocatorPropertyType[] wpPropertyTypes) {
		int errorCount = 0;
		
		// With an empty array no value is resolved, and _props keeps whatever it already holds.
		if (0 >= wpPropertyTypes.length) {
			return;
		}

		for (IWpLocatorPropertyType propType : wpPropertyTypes) {
			String value = propType.getValue();

			try {
				if (propType.isFileOrDirectory()) {
					// For example, home "/opt/wp" and default "data" give "/opt/wp/data". A value
					// from the file, if present, is resolved under the home instead.
					value = getApplHome() + "/" + value;
					String nativePropValue = getNativeProperty(propType
							.getName());
					if (nativePropValue != null) {
						value = WpFileUtils.getAbsoluteFileExt(
								getApplHome() + "/" + nativePropValue)
								.getAbsolutePath();
					}

					File file = new File(value);
					if (!file.exists()) {
						errorCount++;
						System.err.println("ERROR(" + propType.getName()
								+ "): File/Directory does not exist: " + value);
					}
				} else {
					String nativePropValue = getNativeProperty(propType
							.getName());
					if (nativePropValue != null) {
						value = nativePropValue;
					}
				}
			} catch (MissingResourceException eMissingResource) {
			}
			// The entry is stored even when its path does not exist, because the exit happens only
			// after the loop.
			_props.put(propType.getName(), value);
		}

		// Every missing path is reported first, and then the process exits with status 9.
		if (0 != errorCount) {
			System.err.println("Exited.");
			System.exit(9);
		}
	}

	public void saveProps() {
		// Overwrites the file with the full contents of properties. Write errors are ignored.
		try (FileOutputStream out = new FileOutputStream(new File(this.propFileFullName))) {
			this.properties.store(out, "");
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	protected abstract String getApplHome();

	public String getPropFileName() {
		return this.propFileName;
	}

	public String getPropFileDir() {
		return this.propFileDir;
	}

	public String getPropFileFullName() {
		return this.propFileFullName;
	}

	@Override
	public void fileChanged(String fileName) {
		// Clearing first means that keys deleted from the file stop showing up as native values,
		// so their types fall back to their defaults.
		this.properties.clear();
		loadNativeProperties();
		initProps(propTypeValues);
		fireWpPropsChanged();
	}

	/**
	 * Static, so the list is shared by every locator instance. A change to any one locator's file
	 * notifies all registered listeners.
	 */
	private static List<IWpPropsChangeListener> changeListeners = new ArrayList<AWpLocator.IWpPropsChangeListener>();

	public interface IWpPropsChangeListener {
		public void propsChanged();
	}

	public void addWpPropsChangeListener(IWpPropsChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeWpPropsChangeListener(IWpPropsChangeListener listener) {
		changeListeners.remove(listener);
	}

	public void fireWpPropsChanged() {
		for (IWpPropsChangeListener listener : changeListeners) {
			listener.propsChanged();
		}
	}

}
