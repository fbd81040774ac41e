/*
 * Holds the adapter configuration as a JSON string in a single shared instance and rebuilds the
 * inherited adapter state from it. setConfig reparses and notifies change listeners when forced or
 * when the text differs. save turns the current adapters back into cfg, asks WPServer to store
 * them and notifies listeners. getAllAdapters narrows the full adapter list to what the current
 * group may see.
 */
package de.tordelia.wizepanel.ide.wpserver;

import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.AdapterManager;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

public class MemoryAdapterManager extends AdapterManager {

	private final static MemoryAdapterManager _instance = new MemoryAdapterManager();
	
	public static MemoryAdapterManager getManager() {
		return _instance;
	}
	
	private String cfg;
	
	private MemoryAdapterManager() {
		cfg = "";
	}
	
	protected void read_config() {
		// A null config is stored as it is but not parsed, so the previous adapter state stays.
		if (cfg == null) {
			return;
		}
		
		read_json_conf(cfg);
	}
	
	public void setConfig(final String json_list, boolean force) {
		if (force) {
			cfg = json_list;
			read_config();
		
			inform_all_change_listeners();
		}
		else if (!Objects.equals(cfg, json_list))
		{
			cfg = json_list;
			read_config();
			
			inform_all_change_listeners();
		}
	}
	
	public void save() {
		try {
			// On a JSON error cfg keeps its previous text, yet saving and notifying still go
			// ahead.
			cfg = this.toJSON().toString();
		} catch (JSONException e) {}
		
		WPServer.saveAdapterManager();
		inform_all_change_listeners();
	}
	
	public void addAdapter(final AbstractAdapterConfiguration adapter) {
		getAllAdapters(WPServer.getLicenseManager()).add(adapter);
	}
	
	public void removeAdapter(final AbstractAdapterConfiguration adapter) {
		getAllAdapters(WPServer.getLicenseManager()).remove(adapter);
	}
	
	public List<AbstractAdapterConfiguration> accessAllAdapters() {
		return getAllAdapters(WPServer.getLicenseManager());
	}
	
	// Adapters not assigned to any group are visible to everyone
	public synchronized List<AbstractAdapterConfiguration> getAllAdapters() {
		final String currentGroup = WPServer.getCurrentGroup();
		if (currentGroup.equals("superGroup")) {
			return getAllAdapters(WPServer.getLicenseManager());
		}
		// The current group value is a list separated by ", ", so "A, B" yields A and B. An
		// adapter only in group C is hidden, one in groups B and C is shown, and one in no group
		// is shown.
		List<String> groups = Arrays.asList(currentGroup.split(", "));
		List<AbstractAdapterConfiguration> adapters = new LinkedList<AbstractAdapterConfiguration>();
		
		for (AbstractAdapterConfiguration adapter : (List<AbstractAdapterConfiguration>) (List) getAllAdapters(WPServer.getLicenseManager())) {
			boolean grouped = false;
			boolean contained = false;
			
			for (GroupData group : (List<GroupData>) (List) GroupManager.getManager().getGroups()) {
				if (group.adapters.contains(adapter.getName())) {
					grouped = true;
					if (groups.contains(group.name)) {
						contained = true;
					}
				}
			}
			
			if (!grouped || contained) {
				adapters.add(adapter);
			}
		}
		
		return adapters;
	}
		
}
