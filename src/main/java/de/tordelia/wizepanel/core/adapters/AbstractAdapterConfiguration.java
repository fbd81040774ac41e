package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WpPasswords;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps every option as a string in one map; typed getters parse on read and setters write the
 * stored text form. Interval and range are derived fields, refreshed from the map by
 * import_interval_and_range().
 */
public abstract class AbstractAdapterConfiguration implements ILicense {

	// Shall be present in all configurations
	private static final String CFG_ENABLED = "enabled";
	protected static final String CFG_SERVER = "server";
	protected static final String CFG_TYPE = "type";
	protected static final String CFG_USER = "user";
	private static final String CFG_PASSWORD = "password";
	
	protected static final String CFG_CALENDARS = "calendars";
	protected static final String CFG_INTERVAL = "interval";
	public static final String CFG_RANGE = "range";
	
	// Allowed units for intervals.
	private static final String INTERVAL_HOURS = "h";
	private static final String INTERVAL_MINUTES = "m";
	private static final String INTERVAL_SECONDS = "s";
	
	// The list separator used to separate e.g. calendars
	private static final String LIST_SEP = ",";
	
	// The human readable name
	private String name;
	
	// Derived field: Interval
	private int m_interval = 0; // in secs
	
	// Derived field: the range
	private final AdapterRange range = new AdapterRange();
	
	// stores all the configuration options as-is, getters parse them
	// and the setters know how to represent them within here.
	private Map<String, String> data = new HashMap<String, String>();
	
	// The fields required here.
	private final String[] required_fields;

	public AbstractAdapterConfiguration( String name) {
	    this.name = name;
	    // Every required key starts as "" so getDataAsString() never returns null for it;
	    // import_interval_and_range() calls endsWith() on the interval text and relies on this.
	    this.required_fields = new String[] { CFG_ENABLED, CFG_SERVER, CFG_TYPE, CFG_USER, CFG_PASSWORD, CFG_CALENDARS, CFG_INTERVAL, CFG_RANGE };
	    for (String field : required_fields) {
	        if (!data.containsKey(field))
	            data.put(field, "");
	    }
	}
	
	/**
	 * Runs after this(name), so the given type replaces the empty default.
	 */
	public AbstractAdapterConfiguration( String name, String type) {
	    this(name);
	    data.put(CFG_TYPE, type);
	}
	
	public String getName() {
	    return name;
	}

    public void setName(String name) {
        this.name = name;
    }

    protected void setType(String type) {
	    data.put(CFG_TYPE, type);
	}

    public boolean isEnabled() {
	    return WpUtils.str2bool(data.get(CFG_ENABLED));
	}
	
	public void setEnabled(boolean flag) {
	    data.put(CFG_ENABLED, WpUtils.bool2str(flag));
	}
	
	public Map<String, String> getData() {
	    return data;
	}
	public String getDataAsString(String key) {
	    return data.get(key);
	}
	/**
	 * Integer.parseInt(null) also throws NumberFormatException, so a missing key returns the
	 * fallback too.
	 */
	public int getDataAsNumber(String key, int fallback) {
	    try { return Integer.parseInt(data.get(key)); } catch (NumberFormatException e) {}
	    return fallback;
	}
    /**
     * parseBoolean() returns false for null or for any text other than "true" (case ignored), so
     * such values read as false.
     */
    public boolean getDataAsBoolean(String key, boolean fallback) {
        try { return Boolean.parseBoolean(data.get(key)); } catch (Exception e) {}
        return fallback;
    }
	
	/**
	 * Lists are stored as JSON array text, e.g. ["a","b"].
	 */
	public void setData(String key, List<String> values) {
	    JSONArray arr = new JSONArray(values);
	    data.put(key, arr.toString());
	}
	public void setData(String key, String[] values) {
	    JSONArray arr = new JSONArray();
	    for (int i = 0; i < values.length; i++)
	        arr.put(values[i]);
	    data.put(key, arr.toString());
	}
	public void setData(String key, String value) {
	    data.put(key, value);
	}
	public void setData(String key, int value) {
	    data.put(key, String.valueOf(value));
	}
	public void setData(String key, boolean value) {
	    data.put(key, String.valueOf(value));
	}
	/**
	 * Missing or empty values give an empty list. JSON array text is tried first; otherwise the
	 * value is split on commas with empty items dropped, e.g. "a,,b" gives [a, b], and spaces are
	 * kept.
	 */
	@SuppressWarnings("unchecked")
    public List<String> getDataAsList(String key) {
	    String data_value = data.get(key);
	    if (data_value == null || data_value.isEmpty())
	        return new LinkedList<String>();
	    try {
	        JSONArray arr = new JSONArray(data_value);
	        List<String> elements = new LinkedList<String>();
	        for (int i = 0; i < arr.length(); i++)
	            elements.add(arr.getString(i));
	        return elements;
	    } catch (JSONException e) {}
	    // Backward compat
	    String[] parts = data_value.split(LIST_SEP);
	    if (parts == null || parts.length == 0)
	        return new LinkedList<String>();
	    List<String> cals = new LinkedList<String>();
	    for (String p : parts) {
            if (!p.isEmpty())
                cals.add(p);
	    }
	    return cals;
	}
	
	public String getType() {
	    return data.get(CFG_TYPE);
	}
	
	public int getIntervalSecs() {
	    return m_interval;
	}
	/**
	 * Stored with an "s" suffix so a later import reads it back with multiplier 1, e.g. 90 becomes
	 * "90s".
	 */
	public final void setIntervalSecs(int interval) {
	    m_interval = interval;
	    data.put( CFG_INTERVAL, Integer.toString(m_interval) + "s" );
	}
	
	public final AdapterRange range() {
	    return range;
	}
	/**
	 * For example, 7 is set as "7d"; the map then holds range.toString(), not the input text.
	 */
	public final void setRangeDays(int days) {
	    range.set(days + "d");
        data.put( CFG_RANGE, range.toString() );
	}
	
	/**
	 * Subclasses return true to allow intervals under 60 seconds.
	 */
	public boolean allowsSecondsInterval() { return false; }

    /**
     * Returns false only when the interval text is not a number.
     */
    public boolean validate() {
        for (String field : required_fields) {
            if (!data.containsKey(field))
                ;
        }
        if (!import_interval_and_range())
            return false;
        return true;
    }

    /**
     * Given keys overwrite existing ones and other keys keep their values. A non-numeric interval
     * leaves the previous derived interval in place; validate() reports it.
     */
    public void importRawData(Map<String, String> otherOptions) {
        for (String key : otherOptions.keySet())
            data.put(key, otherOptions.get(key));
        import_interval_and_range();
    }
    
    // Extracts the interval and range details from the data field (if present).
    private boolean import_interval_and_range() {
        // Interval
        int secs = 0;
        String s = getDataAsString(CFG_INTERVAL);
        // Text with no unit counts as minutes: "15" gives 900 s, "2h" 7200 s, "30s" 30 s. An empty
        // value fails parsing and returns false.
        int mult = 60;
        if (s.endsWith(INTERVAL_MINUTES))
            s = s.substring(0, s.length() - 1);
        else if (s.endsWith(INTERVAL_SECONDS)) {
            s = s.substring(0, s.length() - 1);
            mult = 1;
        } else if (s.endsWith(INTERVAL_HOURS)) {
            s = s.substring(0, s.length() - 1);
            mult = 60 * 60;
        }
        try {
            secs = mult * Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        
        // Values below 60 s, negative ones included, are raised to 60 unless the subclass allows
        // seconds; e.g. "30s" becomes 60.
        if (secs < 60 && !allowsSecondsInterval())
            secs = 60;
            
        // Rewrites the stored interval in its normalised form, e.g. "15" becomes "900s".
        setIntervalSecs(secs);
    
        // Range
        range.set( getDataAsString(CFG_RANGE) );
        
        return true;
    }

    /**
     * The base class needs no license units; subclasses with targets return their count.
     */
    @Override
	public int requiredLicenseCount() {
        return 0;
	}

    /**
     * Must be implemented by every adapter. Configures the base license type required.
     */
	@Override
	abstract public LicenseManager.LicensePackages requiredLicense();
	
	/**
	 * @return  a string representing a description of this adapter. It can be displayed to the users.
	 */
	abstract public String getDescription();
	
	/**
	 * @return  a map representing a description of this adapter. The keys of the map represent the names of 
	 *          the options and the values are the option's values. Both can be displayed to the users.
	 */
	abstract public Map<String, Object> details();
	
	/**
	 * @return  a list of error messages or an empty list if the configuration is valid
	 */
	public List<String> getErrors() {    
		// Usually no error messages, overridden if needed.
		return new LinkedList<String>(); 
	}
	
	/**
	 * Stringifies the configuration details as returned by details(). May not produce useful results if
	 * not implemented.
	 */
	public String toString() {
	    return PrettyPrinter.condensed(details());
	}

    /**
     * Combines the option map, the interval and the name.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((data == null) ? 0 : data.hashCode());
        result = prime * result + m_interval;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj) {
        // Equal only for the same concrete class with equal option maps, intervals and names.
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        AbstractAdapterConfiguration other = (AbstractAdapterConfiguration) obj;
        if (data == null) {
            if (other.data != null) return false;
        } else if (!data.equals(other.data)) return false;
        if (m_interval != other.m_interval) return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        return true;
    }

    /**
	 * @return A list of target stacks or rooms or calendars or whatever ...
	 */
	public List<String> targets() {
		// The base returns null; subclass license counts check for null before using it.
		return null;
	}
	
	/**
	 * @return The password in clear text
	 */
	public String password() {
	    // The map holds only the encrypted form; it is decrypted on every call.
	    return WpPasswords.decrypt(getDataAsString(CFG_PASSWORD));
	}
	
	/**
	 * @param new_pw  The new password in clear text, will be encrypted before storage.
	 */
	public void setPassword(String new_pw) {
	    setData(CFG_PASSWORD, WpPasswords.encrypt(new_pw));
	}
	
	/**
	 * @return A list of placeholders provided by this adapter.
	 */
	public List<String> placeholders() {
	    // A new list on each call, so subclasses can append to it.
	    List<String> a = new LinkedList<String>();
	    a.add("DTSTART");
	    a.add("DTEND");
	    a.add("SUMMARY");
	    a.add("DESCRIPTION");
	    a.add("LOCATION");
	    return a;
	}
}
