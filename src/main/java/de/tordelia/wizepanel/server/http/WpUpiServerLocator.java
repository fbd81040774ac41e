/*
 * Holds the server's settings: every key with its default value and whether it names a file or
 * directory, plus the home directory passed to AWpLocator. The constructor hands the properties
 * file, the home and all keys to AWpLocator, then ends the process if the routing file or the
 * properties file is missing. The home is resolved once from the WIZEPANEL_HOME environment
 * variable or the current directory, and setWpServerHome can replace it.
 */
package de.tordelia.wizepanel.server.http;

import de.tordelia.wizepanel.core.locator.AWpLocator;
import de.tordelia.wizepanel.core.locator.IWpLocatorPropertyType;

import java.io.File;

public class WpUpiServerLocator extends AWpLocator {

	private static String HOME_ENV_VAR = "WIZEPANEL_HOME";
	private static String SystemPropertyWpServerHome = "wpserver.home";
	/**
	 * Initialized after HOME_ENV_VAR in declaration order, so getWpServerHome can already read the
	 * variable name here.
	 */
	private static String WpServerHome = getWpServerHome();
	private static final String m_current_lang = "en";
	private static final String PROPERTIES_FILE = "conf/wpserver.properties";

	/**
	 * Defaults are strings even for numbers and flags; callers convert them through getInt or
	 * getBoolean, e.g. WP_SERVER_PORT defaults to 8182.
	 */
	public enum WpUpiServerLocatorPropType implements IWpLocatorPropertyType {
		WP_SERVER_NAME("wpserver.server_name", "WpProtocolServer", false),
		WP_SERVER_PORT("wpserver.server_port", "8182", false),
		/**
		 * -1 here and for max threads means HTTPServer passes no limit to the connector.
		 */
		WP_SERVER_MAX_TOTAL_CONNECTION("wpserver.max_total_connections", "-1", false),
		WP_SERVER_MAX_THREADS("wpserver.max_threads", "-1", false),
		WP_SERVER_MAX_TRANSMISSIONS("wpserver.max_transmissons", "4", false),
		UPI_WP_SERVER_ROUTING_FILE("wpserver.wp_upi_routing_file", "system/upirouting.xml", true),
		UPI_WP_SERVER_STATIC_ROUTING("wpserver.wp_upi_routing_file.static", "false", false),
		UPI_WP_SERVER_MERGE_COMMANDS("wpserver.commands.merge", "true", false),
		UPI_WP_SERVER_COMMANDS_CLEANUP_AFTER_HOURS("wpserver.commands.cleanup_after_hours", "24", false),
		TEMP_DIR("wpserver.temp_dir", "tmp", true),
		HIBERNATE_CFG_FILE("wpserver.hibernate.cfg_file", "conf/hibernate.cfg.xml", true),
		/**
		 * HTTPServer disables this requester and DISPATCHERS_REQUEST_INTERVAL only when the value
		 * is negative.
		 */
		DATA_INFO_REQUEST_INTERVAL("wpserver.data_info_request_interval", "180", false),
		DISPATCHERS_REQUEST_PORT("wpserver.dispatchers_request_port", "8000", false),
		DISPATCHERS_REQUEST_DURATION("wpserver.dispatchers_request_duration", "30", false),
		DISPATCHERS_REQUEST_INTERVAL("wpserver.dispatchers_request_interval", "60", false),
		UPDATE_JOBS_INTERVAL("wpserver.update_jobs_interval", "60", false),
		DATABASE_CLEANUP_INTERVAL("wpserver.database_cleanup_interval", "3600", false),
		WP_SERVER_MAX_OPEN_JOBS("wpserver.max_open_jobs", "10", false),
		WP_SERVER_EM_FUTURE_DAYS("wpserver.em.future_days", "7", false),
		IMAGES_DIR("wpserver.images_dir", "system/images", true),
		IGNORE_DUPLICATE_IMAGES("wpserver.ignore_duplicate_images", "true", false),
		USER_MANAGEMENT_FILE("wpserver.user_management_file", "system/users.json", true),
		GROUP_MANAGEMENT_FILE("wpserver.group_management_file", "system/groups.json", true),
		SCHADCHEN_CFG_FILE("wpserver.schadchen_cfg_file", "system/schadchen.json", true),
		SIMPLE_EVENTS_DB_FILE("wpserver.simple_events_db_file", "system/simple_events.json", true),
		BACKUP_ROUTING_INTERVAL("wpserver.backup_routing_interval", "86400", false),
		MONITOR_INTERVAL("wpserver.monitor_interval", "60", false);



		private final String name;
		private final String value;
		private final boolean is_file_or_directory;

		private WpUpiServerLocatorPropType(String name, String value, boolean is_file_or_directory) {
			this.name = name;
			this.value = value;
			this.is_file_or_directory = is_file_or_directory;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public boolean isFileOrDirectory() {
			return is_file_or_directory;
		}

	}

	public WpUpiServerLocator() {
		super(PROPERTIES_FILE, WpServerHome, WpUpiServerLocatorPropType.values());

		// exit if the routing file or the properties file is missing
		for (String filename: new String[]{
				this.getProperty(WpUpiServerLocatorPropType.UPI_WP_SERVER_ROUTING_FILE),
				getWpServerHome()+"/"+PROPERTIES_FILE}) {
			File f = new File(filename);
			if (!f.exists()) {
				System.err.println("Required file not found: " + f.getAbsolutePath());
				// Exits with status 1 at the first missing file, so the constructor only returns
				// when both exist.
				System.exit(1);
			}
		}
	}

	@Override
	protected String getApplHome() {
		return getWpServerHome();
	}

	/**
	 * Computed once and cached. The environment variable is used if set, otherwise the current
	 * directory.
	 */
	public static String getWpServerHome() {
		if (WpServerHome == null) {
			WpServerHome = System.getenv(HOME_ENV_VAR);
			if (WpServerHome == null) {
				// new File(".") yields an absolute path that ends in a dot segment, the working
				// directory plus "/.".
				WpServerHome = new File(".").getAbsolutePath();
			}

		}
		return WpServerHome;
	}

	/**
	 * The value is stored as given. Passing null makes the next
	 * getWpServerHome call compute the home again.
	 */
	public static void setWpServerHome(String wizePanelServerHome) {
		WpServerHome = wizePanelServerHome;
	}

	public static String getDefaultLanguage() {
		return m_current_lang;
	}

}
