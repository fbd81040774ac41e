package de.tordelia.wizepanel.core.adapters;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.license.LicenseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * System Monitor Adapter.
 * 
 */
public class SystemMonitorAdapter extends AbstractAdapterConfiguration {
	
	public static final String TYPE = "system-monitor";
	
	public static final String OPTION_SUMMARY_REPORT_HOURS = "summary-report-hours";
	
	public static final String OPTION_USE_SSL = "use-ssl";
	
	public static final String OPTION_INCLUDE_WARNINGS = "include-warnings";
	
	public static final String OPTION_REPORT_ERRORS_IMMEDIATELY = "report-errors-immediately";
	
	/**
	 * Setup a new System Monitor Adapter.
	 * @param name Name of Adapter.
	 */
	public SystemMonitorAdapter(String name) {
		
		super(name, TYPE);
		
		// Defaults: summary time of 10 hours, SSL on, warnings included, errors reported
		// immediately.
		setSummaryTime(10);

		useSSL(true);
		
		includeWarnings(true);
		
		reportErrorsImmediately(true);

	}

	/**
	 * Same license package as TordeliaSimpleEventsAdapter.
	 */
	@Override
	public LicenseManager.LicensePackages requiredLicense() {
		return LicenseManager.LicensePackages.WZP_SOFT_BA;
	}

	@Override
	public String getDescription() {
		return "System Monitor";
	}

	@Override
	public Map<String, Object> details() {
		Map<String, Object> details = new HashMap<String, Object>();
		// Shows mail settings: "server" holds the SMTP server and "calendars" the recipients.
		details.put("SMTP", server());
		details.put("User", user());
		details.put("To", WpUtils.implode(", ", to()));
		return details;
	}

	/**
	 * URL of data source.
	 *
	 * @return Full URL of the SMTP server.
	 */
	public String server() {
		return getDataAsString("server");
	}

	/**
	 * Define the adapters URL.
	 *
	 * @param server
	 *            Full URL.
	 */
	public void setServer(String server) {
		setData("server", server);
	}

	/**
	 * User.
	 *
	 * @return The SMTP user.
	 */
	public String user() {
		return getDataAsString("user");
	}

	/**
	 * Set the user.
	 *
	 * @param user
	 *            User to use when logging in to the server.
	 */
	public void setUser(String user) {
		setData("user", user);
	}

	/**
	 * Email recipient.
	 *
	 * @return The receipient to whom Summary Reports will be send to.
	 */
	public List<String> to() {
		// Recipients reuse the "calendars" key that other adapters use for rooms.
		return getDataAsList("calendars");
	}

	/**
	 * Set the recipients.
	 *
	 * @param to
	 *            to whom Summary Reports will be send to.
	 */
	public void setTo(List<String> to) {
		setData("calendars", to);
	}

	public void setSummaryTime(int hours) {
		setData(OPTION_SUMMARY_REPORT_HOURS, hours);
	}
	
	public void useSSL(boolean use) {
		setData(OPTION_USE_SSL, use);
	}
	
	public boolean useSSL() {
		// Fallback true matches the constructor default, so a missing key reads like a new
		// adapter.
		return getDataAsBoolean(OPTION_USE_SSL, true);
	}
	
	public void includeWarnings(boolean include) {
		setData(OPTION_INCLUDE_WARNINGS, include);
	}
	
	public boolean includeWarnings() {
		return getDataAsBoolean(OPTION_INCLUDE_WARNINGS, true);
	}

	public void reportErrorsImmediately(boolean immediately) {
		setData(OPTION_REPORT_ERRORS_IMMEDIATELY, immediately);
	}

	public boolean reportErrorsImmediately() {
		return getDataAsBoolean(OPTION_REPORT_ERRORS_IMMEDIATELY, true);
	}

	public int summaryTime() {
		// A missing option reads as -1, while the constructor stores 10.
		return getDataAsNumber(OPTION_SUMMARY_REPORT_HOURS, -1);
	}

	@Override
	public List<String> placeholders() {
		// Returns null, not an empty list: this adapter offers no placeholders.
		return null;
	}

}
