package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic HTTP JSON Adapter. 
 * 
 */
public class HttpGeneralAdapter extends AbstractAdapterConfiguration {
	
	/**
	 * Type key handed to the base constructor together with the adapter name.
	 */
	public static final String TYPE = "http-general";
	
	/**
	 * Setup a new HTTP general JSON Adapter.
	 * @param name Name of Adapter.
	 */
	public HttpGeneralAdapter(String name) {
		
		super(name, TYPE);
		
		// Starts with no rooms, so getErrors() reports "No rooms specified." until setRooms is
		// called.
		this.setRooms(new String[]{});

	}

	/**
	 * URL of data source.
	 * @return Full URL of the server.
	 */
	public String server() {
		return getDataAsString("server");
	}

	/**
	 * Define the adapters URL.
	 * @param server Full URL.
	 */
	public void setServer(String server) {
		setData("server", server);
	}

	/**
	 * List of targets.
	 * @return List of rooms.
	 */
	@Override
	public List<String> targets() {
		// Rooms live under the "calendars" key, which setRooms writes too.
		return getDataAsList("calendars");
	}

	/**
	 * Set list of rooms (targets).
	 *
	 * @param calendars
	 *            Room names.
	 */
	public void setRooms(String[] calendars) {
		setData("calendars", calendars);
	}

	@Override
	public boolean allowsSecondsInterval() {
		return true;
	}

	@Override
	public LicenseManager.LicensePackages requiredLicense() {
		return LicenseManager.LicensePackages.WZP_SOFT_TORDELIA_HTTP_GENERAL;
	}

	@Override
	public int requiredLicenseCount() {
	    List<String> targets = targets();
		// One license per room; a null room list counts as zero.
		return targets != null ? targets.size() : 0;
	}

	@Override
	public Map<String, Object> details() {
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("URL", server());
		details.put("Rooms", WpUtils.implode(", ", targets()));
		return details;
	}

	@Override
	public String getDescription() {
		return "HTTP / JSON";
	}

	@Override
	public List<String> getErrors() {
	    List<String> targets = targets();
		List<String> errors = super.getErrors();
		// Extends the base errors; a null or empty room list adds one error.
		if (targets == null || targets.size() == 0)
			errors.add("No rooms specified.");
		return errors;
	}

	
	
}
