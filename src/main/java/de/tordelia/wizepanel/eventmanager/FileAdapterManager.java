/*
 * Loads the adapter configurations from the adapters config file through one shared instance. It
 * tries JSON first and falls back to a properties format whose keys look like "<uuid>.<field>".
 * After loading, read_config sets each password again and writes the file back as JSON if any
 * stored value changed. fromString replaces the file with indented JSON and invalidates the loaded
 * state. renameAdapter renames one adapter, saves, and notifies the change listeners.
 */
package de.tordelia.wizepanel.eventmanager;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AdapterManager;
import de.tordelia.wizepanel.core.adapters.RawAdapter;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;

public class FileAdapterManager extends AdapterManager {
	private static final FileAdapterManager _instance = new FileAdapterManager();
	
	private FileAdapterManager () {
	}
	
	public static FileAdapterManager getManager(){
        return _instance;
    }
	
	private void read_props_conf_file () {
		// The list is replaced before reading, so a read error leaves it empty or partly filled
		// rather than holding old adapters.
		m_adapters = new LinkedList<AbstractAdapterConfiguration> ();
		try (FileInputStream fis = new FileInputStream(WpSystemLocator.getLocator().getAdaptersCfg())) {
			ResourceBundle resource = new PropertyResourceBundle(fis);
			Map<String, Map<String, String>> uuidProps = new HashMap<String, Map<String, String>> ();
			for (Enumeration<String> enumeration = resource.getKeys(); enumeration.hasMoreElements();)
			{
				String key = enumeration.nextElement();
				String val = resource.getString(key);
				String ext = WpFileUtils.getExtension(key);
				// Keys without an extension cannot be assigned a field and are skipped.
				if (ext == null)
				{
					debug("invalid field specifier: " + key);
				    continue;
				}
				// Strips "." plus the extension: key "abc.name" with ext "name" gives uuid "abc",
				// and the value is grouped under field "name".
				String uuid = key.substring(0, key.length() - ext.length() - 1);
				if (!uuidProps.containsKey(uuid))
				    uuidProps.put(uuid, new HashMap<String, String>());
				uuidProps.get(uuid).put(ext, val);
			}

			for (String uuid : uuidProps.keySet()) {
				Map<String, String> props = uuidProps.get(uuid);
				/*
				 * Now create the right object for this adapter 
				 */
				AbstractAdapterConfiguration adapter = new RawAdapter (uuid);
				adapter.importRawData(props);
				// createNewAdapter builds the typed adapter from the raw properties; a null result
				// is only logged and the adapter is left out.
				AbstractAdapterConfiguration result = createNewAdapter (adapter.getType (), adapter);
	
	            if (result != null)
	            	m_adapters.add(result);
	            else
	            	debug("validation failed for adapter: " + uuid);
	        }
		}
	    catch (Exception ex)
	    {
	        // Any failure, such as a missing file or bad properties, is printed, and loading ends
	        // with whatever adapters were added so far.
	        ex.printStackTrace ();
	    }
	}
	
	public void read_config () {
    	boolean save_again = false;
    	
		String s_json = WpFileUtils.readTextFile (new File (WpSystemLocator.getLocator().getAdaptersCfg()));
		/*
		 * Set adapters according the storage
		 */
		if (!read_json_conf(s_json)) {
			// Adapters als properties-Datei
			read_props_conf_file ();
		}
		
		for (AbstractAdapterConfiguration adapter_config : getAllAdapters ()) {
			// password() must be non-null for the equals check below. If setPassword stores a
			// different form than the one it was given, save_again triggers a rewrite.
			String old_val = adapter_config.password ();
			adapter_config.setPassword(old_val);
			if (!old_val.equals(adapter_config.password()))
				save_again = true;
		}
		
		if (save_again)
			save ();
    }
    
    public void fromString (String json_string) {
    	try {
    		JSONObject json = new JSONObject (json_string);
    		// Valid JSON is rewritten with a four-space indent. Invalid input is printed and
    		// leaves the file untouched, but invalidate still runs.
    		WpFileUtils.writeTextToFile (new File (WpSystemLocator.getLocator().getAdaptersCfg()), json.toString (4));
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
        invalidate ();
    }
	
	protected void save () {
		try {
			JSONObject json_object = toJSON ();
			WpFileUtils.writeTextToFile (WpSystemLocator.getLocator().getAdaptersCfg(), json_object.toString (4));
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
	}
	
	public void renameAdapter (String old_name, String new_name) throws Exception {
		// Looks up the adapter through the singleton and fails with an exception when no adapter
		// has that name, before anything is changed.
		AbstractAdapterConfiguration adapter = getManager ().getAdapterByName(LicenseManager.getManager(), old_name);
		if (adapter == null)
			throw new Exception ("Adapter not found");
		
		adapter.setName(new_name);
		
		save ();
		inform_all_change_listeners();
	}
}
