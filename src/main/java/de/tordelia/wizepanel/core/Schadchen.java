package de.tordelia.wizepanel.core;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to manage a json based configuration list from adapters to targets
 */
public class Schadchen {
	public static final String SEP = "#";
	private final static String JSOURCES = "sources";
	private final Set<de.tordelia.wizepanel.core.SchadchenChangeListener> change_listeners = new HashSet<>();
	private final Map<String, List<AdapterPart>> config = new ConcurrentHashMap<>();

	/**
	 * Get the number of elements
	 *
	 * @return number of elements
	 */
	public int size() {
		return config.size();
	}

	/**
	 * Reconfigure this object (using a list of Adapter configurations)
	 *
	 * @param configs A list of adapter configurations
	 */
	public void reconfigure(List<AbstractAdapterConfiguration> configs) {
		// Unlike fromString and the rename methods, this does not inform the change listeners.
		config.clear();
		for (AbstractAdapterConfiguration cfg : configs) {
			List<String> targets = cfg.targets();
			if (targets == null) {
				continue;
			}

			for (String target : targets) {
				// Adapters sharing a target append to the same list, in the order of configs.
				if (!config.containsKey(target)) {
					config.put(target, new LinkedList<AdapterPart>());
				}
				config.get(target).add(new AdapterPart(cfg.getName(), target, cfg.isEnabled(), cfg.requiredLicense().license_id));
			}
		}
	}

	/**
	 * Load json content from file + path
	 *
	 * @param path the path to the JSON
	 * @param configs the desired adapter configurations
	 * @return True on Success
	 */
	public boolean load(String path, List<AbstractAdapterConfiguration> configs) {
		return fromString(WpFileUtils.readTextFile(new File(path)), configs);
	}

	/**
	 * save JSON to a file
	 *
	 * @param path The path to the newly created json file
	 */
	public void save(String path) {
		WpFileUtils.writeTextToFile(new File(path), this.toString());
	}

	/**
	 * Generate a JSON string
	 *
	 * @return a json string
	 */
	@Override
	public String toString() {
		JSONObject obj = new JSONObject();

		try {
			for (String target : config.keySet()) {
				JSONArray sources = new JSONArray();
				for (AdapterPart part : config.get(target)) {
					sources.put(part.toJson());
				}
				JSONObject j = new JSONObject();
				j.put(JSOURCES, sources);
				obj.put(target, j);
			}
			// Indented by four spaces. On a JSONException the compact form of what was built so
			// far is returned.
			return obj.toString(4);
		} catch (JSONException ex) {
			ex.printStackTrace();
			return obj.toString();
		}
	}

	/**
	 * Return a list of sources for a given target
	 *
	 * @param for_target the target name (e.g. classification)
	 * @return A list of enabled sources, null if the target is unknown
	 */
	public List<String> getSources(String for_target) {
		if (config.containsKey(for_target)) {
			List<String> sources = new LinkedList<>();
			for (AdapterPart a : config.get(for_target)) {
				if (a.enabled) {
					// Sources are encoded as adapter name, SEP, entry; adapter "cal" with entry
					// "rooms" gives "cal#rooms". A known target with only disabled parts yields an
					// empty list, not null.
					sources.add(a.adapter_name + SEP + a.entry);
				}
			}
			return sources;
		} else {
			return null;
		}
	}

	/**
	 * Return the list of sources
	 *
	 * @param for_target the target to return the configuration for
	 * @return A list of sources
	 */
	public List<AdapterPart> getConfig(String for_target) {
		return config.get(for_target);
	}

	/**
	 * Set the list of Sources
	 *
	 * @param for_target The desired target
	 * @param sources A list of possible sources
	 */
	public void setConfig(final String for_target, final List<AdapterPart> sources) {
		config.put(for_target, sources);
	}

	/**
	 * Load a JSON string
	 *
	 * @param data the json string
	 * @param configs A list of available adapter configs, only sources based on
	 * those configs are returned
	 * @return True, on success
	 */
	public boolean fromString(String data, List<AbstractAdapterConfiguration> configs) {
		if (data == null) {
			return false;
		}
		try {
			JSONObject obj = new JSONObject(data);

			// An empty object counts as failure and the current config is kept.
			if (obj.length() == 0) {
				return false;
			}

			Map<String, AbstractAdapterConfiguration> cfgs = new HashMap<>();
			for (AbstractAdapterConfiguration c : configs) {
				cfgs.put(c.getName(), c);
			}

			Map<String, List<AdapterPart>> tmp = new HashMap<>();
			for (String target : JSONObject.getNames(obj)) {
				JSONObject o2 = obj.getJSONObject(target);
				if (!o2.has(JSOURCES)) {
					continue;
				}

				JSONArray sources = o2.getJSONArray(JSOURCES);
				if (sources.length() == 0) {
					continue;
				}

				List<AdapterPart> sources_list = new LinkedList<>();
				for (int i = 0; i < sources.length(); i++) {
					JSONArray source = sources.getJSONArray(i);
					// Arrays with fewer than two elements are skipped. A source is kept only if
					// its adapter is in configs and lists the entry among its targets. The enabled
					// flag comes from the current configs, not from the file.
					if (source.length() < 2) {
						continue;
					}

					String adapter_name = source.getString(0);
					String adapter_entry = source.getString(1);
					if (cfgs.containsKey(adapter_name) && (cfgs.get(adapter_name).targets() != null) && cfgs.get(adapter_name).targets().contains(adapter_entry)) {
						sources_list.add(new AdapterPart(adapter_name, adapter_entry, cfgs.get(adapter_name).isEnabled(), cfgs.get(adapter_name).requiredLicense().license_id));
					}
				}
				// A target whose sources were all filtered out still gets an empty list.
				tmp.put(target, sources_list);
			}

			// The result is built in tmp first, so a JSONException part way through leaves the
			// current config and listeners untouched.
			config.clear();
			config.putAll(tmp);
			inform_change_listeners();
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Rename a target entry
	 *
	 * @param old_target_name the old entry name
	 * @param new_target_name the new entry name
	 * @return Return true on change
	 */
	public boolean renameTarget(String old_target_name, String new_target_name) {
		// Renaming onto an existing target name replaces that target's list.
		List<AdapterPart> tmp = config.remove(old_target_name);
		if (tmp != null) {
			config.put(new_target_name, tmp);
			inform_change_listeners();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rename a adapter name
	 *
	 * @param old_adapter_name The old adapter name
	 * @param new_adapter_name The new adapter name
	 * @return true if any entry was changed
	 */
	public boolean renameAdapter(String old_adapter_name, String new_adapter_name) {
		boolean change = false;
		for (List<AdapterPart> eSet : config.values()) {
			for (AdapterPart e : eSet) {
				if (e.adapter_name.equals(old_adapter_name)) {
					// adapter_name is the only non-final field of AdapterPart, so renaming happens
					// in place in every list.
					e.adapter_name = new_adapter_name;
					change = true;
				}
			}
		}

		if (change) {
			inform_change_listeners();
		}
		return change;
	}

	/**
	 * The live map of all targets to their adapter parts.
	 */
	public Map<String, List<AdapterPart>> getAllConfigs() {
		return config;
	}

	/**
	 * Renames the source entry of one adapter in every list.
	 *
	 * @return true if any entry was changed
	 */
	public boolean renameSource(String adapter_name, String old_entry, String new_entry) {
		boolean change = false;
		for (List<AdapterPart> eSet : config.values()) {
			for (int i = 0; i < eSet.size(); i++) {
				AdapterPart e = eSet.get(i);
				if (e.adapter_name.equals(adapter_name) && e.entry.equals(old_entry)) {
					eSet.set(i, new AdapterPart(adapter_name, new_entry, e.enabled, e.type));
					change = true;
				}
			}
		}

		if (change) {
			inform_change_listeners();
		}
		return change;
	}

	/**
	 * Cleanup entries of keys not in targets
	 *
	 * @param targets A list of targets to cleanup
	 * @return Return true on change
	 */
	public boolean cleanup(List<String> targets) {
		// Change listeners are not informed here; the return value is the only signal.
		int count = config.size();

		// remove keys that are not in targets
		Iterator<Map.Entry<String, List<AdapterPart>>> entrySetIterator = config.entrySet().iterator();
		while (entrySetIterator.hasNext()) {
			Map.Entry<String, List<AdapterPart>> next = entrySetIterator.next();

			// remove if not in targets
			if (!targets.contains(next.getKey())) {
				entrySetIterator.remove();
			}
		}

		if (count != config.size()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Add a change listener to the object
	 *
	 * @param lst The listener to add
	 */
	public void addChangeListener(SchadchenChangeListener lst) {
		synchronized (change_listeners) {
			change_listeners.add(lst);
		}
	}

	/**
	 * Remove a change listener from the object
	 *
	 * @param lst The listener to remove
	 */
	public void removeChangeListener(SchadchenChangeListener lst) {
		synchronized (change_listeners) {
			change_listeners.remove(lst);
		}
	}

	/**
	 * run through all change listeners and inform those of a schadchen
	 * change, calls the schadchenModified() method of every single listener
	 */
	private void inform_change_listeners() {
		// Listeners run while this lock is held, so a listener must not add or remove listeners
		// from inside schadchenModified, or the HashSet iteration fails.
		synchronized (change_listeners) {
			for (SchadchenChangeListener cl : change_listeners) {
				cl.schadchenModified();
			}
		}
	}

	/**
	 * Return a list of data NOT in schadchen
	 *
	 * @param configs A list of available adapter configs, only sources based on
	 * those configs are returned
	 * @return A list of unused adapter entries (additional information in case
	 * all targets are unset)
	 */
	public Map<AbstractAdapterConfiguration, List<String>> getUnusedSources(List<AbstractAdapterConfiguration> configs) {
		// get all data from configs
		Set<String> allOptions = new HashSet<>();
		for (String target : config.keySet()) {
			List<AdapterPart> parts = config.get(target);
			if (parts == null || parts.size() == 0) {
				continue;
			}
			for (AdapterPart a : parts) {
				allOptions.add(a.adapter_name + SEP + a.entry);
			}
		}

		// get all data from options
		Map<AbstractAdapterConfiguration, List<String>> ret = new HashMap<>();
		for (AbstractAdapterConfiguration a : configs) {
			List<String> targets = a.targets();
			if (targets == null || targets.size() == 0) {
				continue;
			}
			for (String a_target : targets) {
				// An adapter target counts as unused when no config list holds the pair
				// adapter#entry. Adapters with every target in use get no key in the result.
				if (!allOptions.contains(a.getName() + SEP + a_target)) {
					if (!ret.containsKey(a)) {
						ret.put(a, new LinkedList<String>());
					}
					ret.get(a).add(a_target);
				}
			}
		}

		return ret;
	}

	/**
	 * An internal class for storing the adapter part
	 */
	public class AdapterPart {

		public String adapter_name;
		public final String entry;
		public final boolean enabled;
		// license id of the adapter
		public final String type;

		/**
		 * Save the AdapterPart object as JSON
		 *
		 * @return a JSONArray of adapter name and entry
		 */
		JSONArray toJson() {
			JSONArray a = new JSONArray();
			a.put(adapter_name);
			a.put(entry);
			return a;
		}

		public AdapterPart(String adapter_name, String entry, boolean enabled, String type) {
			this.adapter_name = adapter_name;
			this.entry = entry;
			this.enabled = enabled;
			this.type = type;
		}
	}
}
