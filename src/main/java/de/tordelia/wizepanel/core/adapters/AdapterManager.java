/*
 * Keeps a lazily loaded list of adapter configurations and a registry mapping type keys to adapter
 * classes. Subclasses supply read_config and save; read_json_conf parses a JSON object whose
 * "adapters" member maps each adapter name to a flat map of string options. Each entry is loaded
 * into a RawAdapter just to learn its type, then rebuilt as the registered class and validated by
 * createNewAdapter. getAllAdapters caches the result in m_adapters and applies license and CSV
 * adjustments; invalidate drops the cache and notifies listeners, and toJSON writes the same shape
 * back.
 */
package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.core.license.LicenseValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// Base license checks: Account has license for given adapter.
public abstract class AdapterManager  {
	/**
	 * Null means not loaded yet; getAllAdapters loads when it finds null, and invalidate sets it
	 * back to null.
	 */
	protected List<AbstractAdapterConfiguration> m_adapters = null;
	private static final String CFG_KEY_ADAPTERS = "adapters";
	
	// Registers all adapter types by their type key.
	private final Map<String, Class<? extends AbstractAdapterConfiguration>> m_valid_adapter_types = new HashMap<String, Class<? extends AbstractAdapterConfiguration>>();

	// Change listeners
	private final Set<AdaptersChangeListener> m_change_listeners = new HashSet<AdaptersChangeListener>();
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	protected AdapterManager() {
	    // Register all adapter types here.
	    m_valid_adapter_types.put("ms-email", ExchangeEMailAdapter.class);
	    // Each registered class is built through a public constructor that takes only the adapter
	    // name, so any new type added here needs one.
	    m_valid_adapter_types.put("ms-ews", ExchangeEWSAdapter.class);
	    m_valid_adapter_types.put("csv", CsvAdapter.class);
	    m_valid_adapter_types.put("xml", XMLAdapter.class);
	    m_valid_adapter_types.put("icalendar", ICalendarAdapter.class);
	    m_valid_adapter_types.put("google-calendar", GoogleCalendarAdapter.class);
	    m_valid_adapter_types.put("dea-ems", DEAEMSAdapter.class);
	    m_valid_adapter_types.put("asc-timetables", AscTimeTablesAdapter.class);
	    m_valid_adapter_types.put("http-general", HttpGeneralAdapter.class);
	    m_valid_adapter_types.put("system-monitor", SystemMonitorAdapter.class);
	    m_valid_adapter_types.put("energy-saver", EnergySaverAdapter.class);
	    m_valid_adapter_types.put("tordelia-simple-events", TordeliaSimpleEventsAdapter.class);
	    m_valid_adapter_types.put("ms-ews-online", ExchangeEWSOnlineAdapter.class);
	    m_valid_adapter_types.put("ms-exchange-graph", ExchangeGraphAdapter.class);
	    m_valid_adapter_types.put("webuntis", WebUntisAdapter.class);
	    m_valid_adapter_types.put("aggregate", AggregateAdapter.class);
	}
	
	/**
	 * Returns the HashMap's live key view, so removing from it also removes the type from the
	 * registry.
	 */
	public Set<String> getAdapterTypes() { return m_valid_adapter_types.keySet(); }
	
	public void debug(String message) {}
	
	// Returns all licensed adapters.
	public List<AbstractAdapterConfiguration> getEnabledAdapters(LicenseManager lm) {
	    // A new validator is built on every call, over the full cached list.
	    return new LicenseValidator(lm, getAllAdapters(lm)).getAvailableAdapters();
	}

	// Returns all adapters rejected by the license validator.
    public List<AbstractAdapterConfiguration> getBadAdapters(LicenseManager lm) {
        return new LicenseValidator(lm, getAllAdapters(lm)).getBadAdapters();
    }
	
	public synchronized List<AbstractAdapterConfiguration> getAllAdapters(LicenseManager lm) {
		// The check and load run under the method's lock; if read_config leaves the list null,
		// null is returned and loading is tried again on the next call.
		if (m_adapters == null) {
			read_config();
			if (m_adapters != null) {
				// Adjust adapter licensing and convert for newly added features
				for (AbstractAdapterConfiguration a : m_adapters) {
				    // Only the in-memory flag changes, so the stored configuration keeps the old
				    // value unless something saves later.
				    if (!lm.hasLicense(a.requiredLicense()))
				        a.setEnabled(false);
	                // save runs once for each enabled CSV adapter whose format file was imported,
	                // so several conversions mean several saves.
	                if (a instanceof CsvAdapter && a.isEnabled() && AdapterManagerUpdater.import_csv_format_file((CsvAdapter) a))
	                    save();
				}
			}
		}
		return m_adapters;
	}

	public List<AbstractAdapterConfiguration> getAllAdapters() {
		return getAllAdapters(LicenseManager.getManager());
	}

	/**
	 * Linear search that returns the first name match, or null when none matches.
	 */
	public AbstractAdapterConfiguration getAdapterByName(LicenseManager lm, String adapter_name) {
		List<AbstractAdapterConfiguration> aa = getAllAdapters(lm);
		for (AbstractAdapterConfiguration a : aa)
			if (a.getName().equals(adapter_name))
				return a;
		return null;
	}

    /**
     * Returns null for an unknown type, for a failed validation, or after printing any reflection
     * or construction error. With no blueprint, the new adapter has the name "" and only default
     * options.
     */
    public AbstractAdapterConfiguration createNewAdapter(String type, AbstractAdapterConfiguration blueprint) {
		try {
            Class<? extends AbstractAdapterConfiguration> clazz = m_valid_adapter_types.get(type);
            if (clazz == null)
                return null;
		    String n = blueprint == null ? "" : blueprint.getName();
            AbstractAdapterConfiguration a = clazz.getConstructor(String.class).newInstance(n);
            if (blueprint == null)
                return a;
            a.importRawData(blueprint.getData());
            // Validation fails when the interval does not parse; "5m" gives 300 seconds, while
            // "10x" has no known unit, so the whole string fails Integer.parseInt and null is
            // returned.
            if (a.validate())
                return a;
            else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
		return null;
	}
	
	/**
	 * Listeners are kept in a HashSet, so adding the same listener twice registers it once.
	 */
	public synchronized void addChangeListener(AdaptersChangeListener listener) {
	    m_change_listeners.add(listener);
	}
	
	public synchronized void removeChangeListener(AdaptersChangeListener listener) {
	    m_change_listeners.remove(listener);
	}

	// Saves the configuration persistently
	abstract protected void save();
	
	@SuppressWarnings("unchecked")
	public JSONObject toJSON(LicenseManager lm) throws JSONException {
		JSONObject j_manager = new JSONObject();
		JSONObject j_adaps = new JSONObject();
		j_manager.put(CFG_KEY_ADAPTERS, j_adaps);
		for (AbstractAdapterConfiguration a : getAllAdapters(lm)) {

            JSONObject j_adapter = new JSONObject();
			// Adapters with the same name overwrite each other, leaving only the last one in the
			// output.
			j_adaps.put(a.getName(), j_adapter);

			Map<String, String> dd = a.getData();
            for (String key : dd.keySet()) {
                String value = dd.get(key);
                // Null values are written as empty strings, so every option stays a string,
                // matching read_json_conf's use of getString.
                if (value == null)
                    value = "";
                j_adapter.put(key, value);
            }
		}
		
		return j_manager;
	}
	
	public JSONObject toJSON() throws JSONException {
		return toJSON(LicenseManager.getManager());
	}

	// Reads the configuration.
	protected abstract void read_config();
	
	@SuppressWarnings("unchecked")
    protected boolean read_json_conf(String json) {
		// The list is replaced before parsing, so a JSON error leaves the adapters added so far
		// (none, if parsing fails before the second loop) and returns false.
		m_adapters = new LinkedList<AbstractAdapterConfiguration>();
		try {

			// Read the JSON configuration
			JSONObject json_adapters = new JSONObject(json);
			Map<String, Map<String, String>> adapter_configurations = new HashMap<String, Map<String, String>>();
			JSONObject json_adapters_by_name = json_adapters.getJSONObject(CFG_KEY_ADAPTERS);
			Iterator<String> adapter_it = json_adapters_by_name.keys();
			while (adapter_it.hasNext()) {
				String adapter_name = adapter_it.next().toString();
                Map<String, String> adapter_opts = new HashMap<String, String>();
				JSONObject json_adapter_conf = json_adapters_by_name.getJSONObject(adapter_name);
				Iterator<String> adapter_conf_it = json_adapter_conf.keys();
				while (adapter_conf_it.hasNext()) {
					String key = adapter_conf_it.next().toString();
					adapter_opts.put(key, json_adapter_conf.getString(key));
				}
				adapter_configurations.put(adapter_name, adapter_opts);
			}
			
			// Read adapter specific configurations. RawAdapter is merely a helper
			for (String name : adapter_configurations.keySet()) {
			    Map<String, String> current_adapter_props = adapter_configurations.get(name);
			    // The RawAdapter only carries the parsed options and name into createNewAdapter,
			    // which picks the concrete class from its type.
			    AbstractAdapterConfiguration a_raw = new RawAdapter(name);
			    a_raw.importRawData(current_adapter_props);
			    AbstractAdapterConfiguration adapter = createNewAdapter(a_raw.getType(), a_raw);
			    // Rejected entries are skipped; debug is empty here unless a subclass overrides
			    // it.
			    if (adapter == null) {
			        debug("validation failed for adapter: " + name);
			        continue;
			    }
			    m_adapters.add(adapter);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

    /**
     * The next getAllAdapters call rereads the configuration through read_config.
     */
    protected void invalidate() {
        m_adapters = null;
        inform_all_change_listeners();
    }

	protected void inform_all_change_listeners() {
	    Set<AdaptersChangeListener> listeners;
	    // The set is copied under the lock and listeners are called outside it, so changed() runs
	    // without holding the manager's monitor and adds or removes during notification do not
	    // touch the iteration.
	    synchronized (this) {
	        listeners = new HashSet<AdaptersChangeListener>(m_change_listeners);
	    }
	    for (AdaptersChangeListener l : listeners)
	        l.changed();
	}
	
}
