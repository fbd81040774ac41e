/*
 * Loads adapter configurations from a properties file, caches them in a static list and writes
 * them back. Keys take the form name.field: read_conf_file groups them by adapter name, builds and
 * validates an AdapterConfiguration for each name, and replaces valid ones with a CSV or
 * many-faces subclass where the type matches. A file monitor registered in the static initialiser
 * clears the cache when the file changes and notifies the registered change listeners, so the next
 * getAllAdapters call reads the file again. The sets of valid session and adapter types are also
 * fixed here.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpFileMonitor;
import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.locator.WpLocatorStaticFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

public class Adapters {

	/**
	 * Cached adapter list, guarded by the class lock; null means it has not been read yet or was
	 * cleared by a file change.
	 */
	private static List<AdapterConfiguration> m_adapters = null;

	private static final Set<String> m_valid_session_types = new HashSet<String>();
	private static final Set<String> m_valid_adapter_types = new HashSet<String>();
	private static final Set<AdaptersChangeListener> m_change_listeners = new HashSet<>();

	static {
		// These strings match the session and type constants in AdapterConfiguration, whose
		// validate checks the type against this set.
		m_valid_session_types.add("EXTERN");
		m_valid_session_types.add("IDE");

		// add all adapter types to valid list
		m_valid_adapter_types.add("ms-email");
		m_valid_adapter_types.add("ms-ews");
		m_valid_adapter_types.add("csv");
		m_valid_adapter_types.add("tree-filter");
		m_valid_adapter_types.add("copy-filter");
		m_valid_adapter_types.add("many-faces");

		// drop the cached adapters when the config file changes
		WpFileMonitor.getInstance().addFileChangeListener(new WpFileMonitor.WpFileChangeListener() {
			@Override
			public void fileChanged(String filename) {
				synchronized (Adapters.class) {
					m_adapters = null;
				}
				// Listeners run after the cache is cleared and outside the lock, so any listener
				// that calls getAllAdapters triggers a fresh read of the file.
				for (AdaptersChangeListener l : m_change_listeners)
					l.changed();
			}
		}, WpLocatorStaticFactory.getSystemLocator().getAdaptersCfg(), 5000L);

	}

	public static boolean isValidSessionType(final String s) {
		return m_valid_session_types.contains(s);
	}

	/**
	 * Returns the shared set itself, so anything a caller adds changes what counts as valid.
	 */
	public static Set<String> getSessionTypes() {
		return m_valid_session_types;
	}

	public static boolean isValidAdapterType(final String s) {
		return m_valid_adapter_types.contains(s);
	}

	public static Set<String> getAdapterTypes() {
		return m_valid_adapter_types;
	}

	public static void debug(final String msg) {
		System.out.println(Adapters.class.getName() + ": " + msg);
	}

	/**
	 * Builds a new list on each call from the cached one, so callers can modify the result without
	 * touching the cache.
	 */
	public static List<AdapterConfiguration> getEnabledAdapters() {
		List<AdapterConfiguration> l = new LinkedList<>();
		for (AdapterConfiguration a : getAllAdapters()) {
			if (a.isEnabled())
				l.add(a);
		}
		return l;
	}

	/**
	 * Reads the file on first use or after the monitor cleared the cache; the method lock keeps
	 * two threads from reading at the same time.
	 */
	public static synchronized List<AdapterConfiguration> getAllAdapters() {
		if (m_adapters == null)
			read_conf_file();
		return m_adapters;
	}

	/**
	 * The list is reset before the file is opened, so a missing or unreadable file leaves an empty
	 * list cached rather than null, and the file is not read again until the cache is cleared.
	 */
	private static void read_conf_file() {
		m_adapters = new LinkedList<>();

		FileInputStream in = null;

		try {
			in = new FileInputStream(WpLocatorStaticFactory.getSystemLocator().getAdaptersCfg());
			ResourceBundle rs = new PropertyResourceBundle(in);

			Map<String, Map<String, String>> names_n_data = new HashMap<>();

			Enumeration<String> keys = rs.getKeys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = rs.getString(key);

				// The key is cut by the field name plus one separator character, so "mail.server"
				// with field "server" leaves the adapter name "mail".
				final String sub_key = WpFileUtils.getExtension(key);
				if (sub_key == null) {
					debug("invalid field specifier: " + key);
					continue;
				}

				// strip the sub_key to get the adapter name
				key = key.substring(0, key.length() - sub_key.length() - 1);

				if (!names_n_data.containsKey(key))
					names_n_data.put(key, new HashMap<String, String>());

				names_n_data.get(key).put(sub_key, value);
			}

			// Only adapters that pass validate are cached; a failing one is logged and left out of
			// the list that save writes back.
			for (String name : names_n_data.keySet()) {
				Map<String, String> data = names_n_data.get(name);

				AdapterConfiguration a = new AdapterConfiguration(name);
				a.importRawData(data);

				if (a.validate())
					m_adapters.add(create_new_adapter(a));
				else
					debug("validation failed for adapter: " + name);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
	}

	public static AdapterConfiguration getAdapterByName(final String adapter_name) {
		for (AdapterConfiguration a : getAllAdapters())
			if (a.getName().equals(adapter_name))
				return a;

		return null;
	}

	/**
	 * Rewrites the whole file from the cached adapters as name.field entries, turning null values
	 * into empty strings. Calling getData on each adapter lets a subclass refresh its map before
	 * it is written.
	 */
	public static void save() {

		FileOutputStream out = null;

		try {
			Properties prop = new Properties();

			for (AdapterConfiguration a : getAllAdapters()) {
				Map<String, String> data = a.getData();

				for (String k : data.keySet()) {
					String v = data.get(k);
					prop.put(a.getName() + "." + k, v == null ? "" : v);
				}
			}

			try {
				out = new FileOutputStream(WpLocatorStaticFactory.getSystemLocator().getAdaptersCfg());
				prop.store(out, null);
			} finally {
				if (out != null)
					out.close();
			}

		} catch (IOException e) {
		}
	}

	/**
	 * For CSV and many-faces types this returns a new subclass instance filled from the same data;
	 * any other type gets the given object back. Callers pass validated configurations, whose type
	 * is non-null.
	 */
	public static AdapterConfiguration create_new_adapter(final AdapterConfiguration a) {
		if (a.getType().equals(CsvAdapter.TYPE)) {
			CsvAdapter adapter = new CsvAdapter(a.getName());
			// The subclass copies values by key from the base map; both share the same required
			// keys, so every field carries over and the interval is parsed again with the same
			// result.
			adapter.importRawData(a.getData());
			return adapter;
		}

		if (a.getType().equals(ManyFacesAdapter.TYPE)) {
			ManyFacesAdapter adapter = new ManyFacesAdapter(a.getName());
			adapter.importRawData(a.getData());
			return adapter;
		}

		return a;
	}

	/**
	 * Listeners are kept in a set, so adding the same listener twice registers it once.
	 */
	public static synchronized void addChangeListener(final AdaptersChangeListener l) {
		m_change_listeners.add(l);
	}

}
