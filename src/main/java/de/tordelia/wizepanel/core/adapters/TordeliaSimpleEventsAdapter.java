package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adapter for the Tordelia Simple Events Scheduling Management Software.
 * 
 */
public class TordeliaSimpleEventsAdapter extends AbstractAdapterConfiguration {
	
	public final static String TYPE = "tordelia-simple-events";

	public static final String OPTION_ONLY_MAIN_TARGETS = "onlyMainTargets";
	
	/**
	 * Pseudo-room that targets() adds whenever it is missing, so it is part of every target list.
	 */
	public static final String ALL_EVENTS_SOURCE = "_Overview";
	
	public static final String KEY_SE_MAIN_ROOM = "SE_MAIN_ROOM";

	/**
	 * Setup adapter with a given name.
	 * 
	 * @param name Name of adapter configuration.
	 */
	public TordeliaSimpleEventsAdapter(String name) {
		
		super(name, TYPE);
		
	}

	@Override
	public LicenseManager.LicensePackages requiredLicense() {
		return LicenseManager.LicensePackages.WZP_SOFT_BA;
	}

	/**
	 * Set list of rooms.
	 * 
	 * @param rooms
	 *            Room names.
	 */
	public void setRooms(List<String> rooms) {
		setData("calendars", rooms);
	}

	@Override
	public List<String> targets() {
		List <String> targets = getDataAsList("calendars");
		/*
		 * Adds the "all events" source to the list
		 * if its not there already.
		 */
		if(targets.contains(TordeliaSimpleEventsAdapter.ALL_EVENTS_SOURCE) == false) {
		    // Appended at the end: stored rooms ["A", "B"] give ["A", "B", "_Overview"]; an entry
		    // already present is not added twice.
		    targets.add(TordeliaSimpleEventsAdapter.ALL_EVENTS_SOURCE);
		}
		return targets;
	}

	@Override
	public String getDescription() {
		return "Simple Events";
	}

	@Override
	public Map<String, Object> details() {
		Map<String, Object> details = new TreeMap<String, Object>();
		// The room list shown here therefore includes _Overview.
		details.put("Rooms", WpUtils.implode(", ", targets()));
		return details;
	}

	public boolean onlyMainTargets() {
		return getDataAsBoolean(OPTION_ONLY_MAIN_TARGETS, false);
	}

	public void setOnlyMainTargets(boolean onlyMainTargets) {
		setData(OPTION_ONLY_MAIN_TARGETS, onlyMainTargets);
	}

	@Override
    public List<String> placeholders() {
        List<String> phs = new LinkedList<String>();
        phs.add("DTSTART");
        phs.add("DTEND");
        phs.add("SUMMARY");
        phs.add("CREATOR");
        // Offers the main-room key besides the event time, summary and creator fields.
        phs.add(KEY_SE_MAIN_ROOM);
        return phs;
    }

}
