/*
 * Keeps one in-memory registry of dispatchers, WizePanels keyed by serial number, and which
 * dispatcher each panel is assigned to, first filled by reload from the UPI routing handler when
 * the class loads. Panel reports then pass through addWizePanels, which merges them with the known
 * entries and decides which dispatcher keeps each panel. The m_dispatchers monitor guards the
 * dispatcher list, while the m_wizepanels monitor guards both maps. Where both locks are held,
 * m_dispatchers is always taken first.
 */
package de.tordelia.wizepanel.server;

import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WpDataManager {

	/**
	 * Built eagerly during class initialisation, so the constructor's reload has finished before
	 * getManager can return the instance.
	 */
	private final static WpDataManager m_instance = new WpDataManager();
	private final List<DispatcherItemType> m_dispatchers;
	private final Map<Integer, WizePanelItemType> m_wizepanels;
	/**
	 * Guarded by the m_wizepanels monitor. In the shown code a key is only added together with a
	 * panel of the same serial number.
	 */
	private final Map<Integer, DispatcherItemType> m_wizepanel_dispatchers;
	
//	---------------------------------------------------------------------------
	
	private WpDataManager() {
		m_dispatchers = new LinkedList<DispatcherItemType>();
		m_wizepanels = new HashMap<Integer, WizePanelItemType>();
		m_wizepanel_dispatchers = new HashMap<Integer, DispatcherItemType>();
		this.reload();
	}
	
//	---------------------------------------------------------------------------
	
	public static WpDataManager getManager() {
		return WpDataManager.m_instance;
	}
	
//	---------------------------------------------------------------------------

	public void addWizePanels(List<WizePanelItemType> wizepanels, DispatcherItemType dispatcher) {
		addWizePanels(wizepanels, dispatcher, false);
	}

	/**
	 * With byDispatcher set, a reported panel only replaces an existing entry that is already
	 * assigned to this dispatcher's id. Unknown panels and panels of other dispatchers are
	 * dropped, and no assignment changes. Otherwise every reported panel is stored and merged with
	 * its known state.
	 */
	public void addWizePanels(List<WizePanelItemType> wizepanels, DispatcherItemType dispatcher, boolean byDispatcher) {
		
		synchronized (m_wizepanels) {

			if (byDispatcher) {

				for (WizePanelItemType wizepanel : wizepanels) {
					DispatcherItemType known = m_wizepanel_dispatchers.get(wizepanel.getSerialNo());
					if (known != null && known.getId().equals(dispatcher.getId())) {
						m_wizepanels.put(wizepanel.getSerialNo(), wizepanel);
					}
				}

			} else {
				
				Calendar now = Calendar.getInstance();

				for (WizePanelItemType wizepanel : wizepanels) {
					
					WizePanelItemType known = m_wizepanels.get(wizepanel.getSerialNo());
					

					// If the item is known, check if the last seen value has been transmitted in between two respond cycles.
					DispatcherItemType dispatcher_neu = dispatcher;
					
					int nextUpdate = wizepanel.params().getWakeup();
									
					// Shifting the old update time back by the old last-seen and forward by the
					// new one makes lastUpdate.after(now) mean "the previous sighting is more
					// recent than this one". Example: known update 12:00:00 with last-seen 10
					// gives 11:59:50. A report at 12:00:30 with last-seen 45 gives 12:00:35, which
					// is after now, so the known wake-up and the old dispatcher are kept.
					if (known != null && known.getLastUpdate() != null) {
						
						Calendar lastUpdate = Calendar.getInstance();
						lastUpdate.setTime(known.getLastUpdate());
						
						lastUpdate.add(Calendar.SECOND, - known.params().getLastSeen());
						lastUpdate.add(Calendar.SECOND, + wizepanel.params().getLastSeen());
						
						if (lastUpdate.after(now)) {
							nextUpdate = known.params().getWakeup();
							DispatcherItemType oldDispatcher = m_wizepanel_dispatchers.get(wizepanel.getSerialNo());
							if (oldDispatcher != null) {
								dispatcher_neu = oldDispatcher;
							}
						}
						
					}
					
					// The update time is always the local receive time, not a time sent in the
					// report.
					wizepanel.setLastUpdate(now.getTime());
					wizepanel.params().setWakeup(nextUpdate);
					
					// A battery value of 0 counts as "not reported", so the known value is kept.
					if (wizepanel.params().getBatteryActive() == 0 && known != null) {
						wizepanel.params().setBatteryActive(known.params().getBatteryActive());
					}
					// A report carries no settings: the known panel takes the readings (copyFrom leaves name,
					// rotation, method, required wake-up and comment), the reported one then all of its params.
					if (known != null) {
						known.params().copyFrom(wizepanel.params());
						wizepanel.params().fullCopyFrom(known.params());
					}
										
					m_wizepanels.put(wizepanel.getSerialNo(), wizepanel);
					// With a null dispatcher and no older one chosen, any existing assignment
					// stays unchanged.
					if (dispatcher_neu!=null) {					
						m_wizepanel_dispatchers.put(wizepanel.getSerialNo(), dispatcher_neu);
					}
				}
				
			}	
		}
	}
	
//	---------------------------------------------------------------------------
	
	public DispatcherItemType getDispatcherById(String id) {
		// Linear search that returns the first dispatcher whose id equals the argument, or null.
		synchronized (m_dispatchers) {
			
			for (DispatcherItemType dispatcher : m_dispatchers) {
				if (dispatcher.getId().equals(id))
					return dispatcher;
			}
			
		}
		return null;
	}
	
//	---------------------------------------------------------------------------
	
	public DispatcherItemType getDispatcherByIpAndPort(String ip, int port) {
		// Matches on an equal IP string and port. Any address form that differs as a string, even
		// for the same host, does not match.
		synchronized (m_dispatchers) {
			for (DispatcherItemType dispatcher : m_dispatchers) {
				if (dispatcher.params().getIp().equals(ip) && dispatcher.params().getPort() == port)
					return dispatcher;
			}
		}
		return null;
	}
//	---------------------------------------------------------------------------
	
	public DispatcherItemType getDispatcherByWizepanelId(int id) {
		// Reads the map without holding the m_wizepanels monitor, unlike the other accessors.
		return this.m_wizepanel_dispatchers.get(id);
	}
//	---------------------------------------------------------------------------
	
	public List<WizePanelItemType> getWizepanels() {
		
		synchronized (m_wizepanels) {
			// Returns a fresh list, so callers may change it, but its elements are the stored
			// panel objects themselves.
			return new LinkedList<WizePanelItemType>(m_wizepanels.values());
		}
		
	}
//	---------------------------------------------------------------------------
	
	public List<WizePanelItemType> getWizepanelsByDispatcher(String dispatcherId) {
		
		synchronized (m_wizepanels) {
			List<WizePanelItemType> items = new LinkedList<WizePanelItemType>();
			// Walks the assignment map rather than the panels, so panels without a dispatcher are
			// never returned.
			for (Integer key : m_wizepanel_dispatchers.keySet()) {
				if (m_wizepanel_dispatchers.get(key).getId().equals(dispatcherId)) {
					items.add(m_wizepanels.get(key));
				}
			}
			return items;
		}
		
	}
	
//	---------------------------------------------------------------------------
	
	public List<DispatcherItemType> getDispatchers() {
		
		synchronized (m_dispatchers) {
			return new LinkedList<DispatcherItemType>(m_dispatchers);
		}
		
	}
	
//	---------------------------------------------------------------------------
	
	public void addDispatcher(DispatcherItemType dispatcher) {	
		
		synchronized (m_dispatchers) {
			// Re-entering the m_dispatchers monitor is allowed because Java monitors are
			// reentrant.
			DispatcherItemType item = this.getDispatcherByIpAndPort(dispatcher.params().getIp(), dispatcher.params().getPort());
			if (item == null) {
				m_dispatchers.add(dispatcher);
			} else {
				// A dispatcher with the same IP and port is updated in place. Panel assignments
				// that point to that object therefore see the new values.
				item.copyFrom(dispatcher, true);
			}
		}
		
	}
	
//	---------------------------------------------------------------------------
	
	public WizePanelItemType getWizepanelById(int id) {
		synchronized (m_wizepanels) {
			return m_wizepanels.get(id);
		}
	}
	
//	---------------------------------------------------------------------------
	
	@Override
	public String toString() {
		
		// Output is "#d:" with the dispatcher count and one id per line, then "#w:" with the panel
		// count and one line per panel with its dispatcher's IP or "none".
		String retval = "";
		synchronized (m_dispatchers) {
			synchronized (m_wizepanels) {
				retval += "#d:" + m_dispatchers.size() + "\n";
				for (DispatcherItemType dispatcher : m_dispatchers) {
					retval += dispatcher.getId() + "\n";
				}
				retval += "#w:" + m_wizepanels.size() + "\n";
				for (WizePanelItemType wizepanel : m_wizepanels.values())
					retval += wizepanel.getSerialNo() + " using dispatcher: " + (m_wizepanel_dispatchers.get(wizepanel.getSerialNo()) == null ? "none" : m_wizepanel_dispatchers.get(wizepanel.getSerialNo()).params().getIp()) + "\n";
			}
			
		}
		
		return retval;
		
	}
	
//	---------------------------------------------------------------------------
	
	public JSONObject toJSON() throws JSONException{
		// Die Wizepanel-IDs werden hier nach Dispatcher-ID zusammengefasst.
		synchronized (m_wizepanels) {
		System.err.println("---" + m_wizepanel_dispatchers.size());
		Map<String, List<Integer>> dispatchers = new HashMap<String, List<Integer>>();
		// Groups panel serials by dispatcher id. For example, 101→A, 102→A and 200→B become
		// {"A":[101,102],"B":[200]}, because org.json turns each list into an array. A null
		// dispatcher is grouped under the empty-string key.
		for (int wizepanelId : m_wizepanel_dispatchers.keySet()) {
			
			DispatcherItemType dispatcher = m_wizepanel_dispatchers.get(wizepanelId);
			
			String dispatcherId;
						
			if (dispatcher == null) {
				dispatcherId="";
			} else {
				dispatcherId = dispatcher.getId();
			}
									
			if (!dispatchers.containsKey(dispatcherId)) {
				dispatchers.put(dispatcherId, new LinkedList<Integer>());
			}
			dispatchers.get(dispatcherId).add(wizepanelId);
		}
		
		System.err.println("###" + dispatchers.size());
		
		JSONObject json = new JSONObject();		
		for (String dispatcherId : dispatchers.keySet())
			json.put(dispatcherId, dispatchers.get(dispatcherId));
		return json;
		}
	}
	
//	---------------------------------------------------------------------------
	
	@SuppressWarnings("unchecked")
	public void reload() {
		
		// WP-UPI-Werte laden
		synchronized (m_dispatchers) {
			synchronized (m_wizepanels) {
				// Everything is cleared before rebuilding, so panels reported since the last load
				// are dropped and only routing-configured ones remain.
				m_dispatchers.clear();
				m_wizepanels.clear();
				m_wizepanel_dispatchers.clear();
				
				UpiRoutingHandler handler = WpUpiServerStaticFactory.getRoutingHandler();

		        for (UpiRouterItem router: handler.getRouters()) {
		        	
		        	// Dispatcher laden
		    		DispatcherItemType item = new DispatcherItemType(router.getId());
		    		item.params().importFrom(router.getParams());
		    		m_dispatchers.add(item);
		    		
		    		// Wizepanels der Dispatcher laden
		    		for(UpiTargetItem target : router.getTargets())
		    		{
		    			WizePanelItemType uitem = new WizePanelItemType();
		    			// A target id that is not a decimal int throws NumberFormatException.
		    			// Loading then stops with the maps only partly filled.
		    			uitem.setSerialNo(Integer.parseInt(target.getId()));
		    			uitem.params().fullCopyFrom(target.getParams());
		    			uitem.setType(target.getParams().getType());
		    			m_wizepanels.put(uitem.getSerialNo(), uitem);
		    			// Each target's panel is assigned to the router it is listed under. If a
		    			// serial appears under several routers, the last router wins.
		    			m_wizepanel_dispatchers.put(uitem.getSerialNo(), item);
		    		}
		        }
			}
		}
		

	}
	
//	---------------------------------------------------------------------------
	
}
