/*
 * Supplies the server's configuration from conf/wizepanel.properties below WpCore.homeDir()
 * through one eagerly created instance. The enum lists each setting as a property key, a default
 * value and a flag that says whether the value is a path. The private constructor hands all enum
 * values to the base class, which resolves them while the class is being initialized. Typed
 * getters then read the resolved values by key. The date locale and timetable start day have no
 * enum entry and are read straight from the raw file entries.
 */
package de.tordelia.wizepanel.core.locator;

import de.tordelia.wizepanel.core.WpCore;

/**
 * Locator for the server's general configuration data.<br>
 * Singleton class.
 */
public class WpSystemLocator extends AWpLocator {

	private static final String m_current_lang = "en";
	/**
	 * Built during class initialization, so the property file is read and resolved the first time
	 * this class is initialized.
	 */
	private final static WpSystemLocator _singleton = new WpSystemLocator();

	/**
	 * Declaration order is the order in which initProps resolves entries and reports missing
	 * paths. Path defaults are relative to the home directory and become absolute, while entries
	 * flagged false are taken as written.
	 */
	public enum WpSystemLocatorPropType implements IWpLocatorPropertyType {
		// directories
		APP_PREFS_DIR("wizepanel.conf/apps/", "conf/apps", true),
		// paths
		TEMPLATES_DIR("wizepanel.templates_dir", "system/templates", true),
		LANGUAGES_DIR("wizepanel.languages_dir", "conf/languages", true),
		IMAGES_DIR("wizepanel.images_dir", "conf/images", true),
		CURSORS_DIR("wizepanel.cursors_dir", "conf/images/cursors", true),
		FACTORY_IMAGES_DIR("wizepanel.factory_images_dir", "conf/images/factory", true),
		DISPLAYS_FILE("wizepanel.displays_file", "system/displays.xml", true),
		/**
		 * The trailing slash is kept, so home /opt/wp gives /opt/wp/lib/.
		 */
		PLUGINS_DIR("wizepanel.lib_dir", "lib/", true),
		PLUGINS_TORDELIA_DIR("wizepanel.lib_tordelia_dir", "lib/tordelia", true),
		PLUGINS_EXTERN_DIR("wizepanel.lib_extern_dir", "lib/extern", true),
		EVENTS_DIR("wizepanel.events_dir", "system/events", true),
		EVENTS_SPOOL_DIR("wizepanel.events_spool_dir", "system/events/spool", true),
		/**
		 * Not a path, so a file entry replaces this default as it stands; getBoolean passes it to
		 * WpUtils.str2bool.
		 */
		EVENTS_ALLOW_EXPIRED("wizepanel.events_allow_expired", "false", false),
		RULES_DB_FILE("wizepanel.rules_db_file", "system/rules.xml", true),
		RESOURCES_WATCH_DIR("wizepanel.resources_watch_dir", "system/resources/spool", true),
		RESOURCES_CSV_WATCH_DIR("wizepanel.resources_csv_watch_dir", "system/resources/spool/csv", true),
		COMMANDS_WATCH_DIR("wizepanel.commands_watch_dir", "system/commands/spool", true),
		COMMANDS_WATCH_RESPONSE_DIR("wizepanel.commands_watch_response_dir", "system/commands/responses", true),
		/**
		 * Flagged false, so this path is neither made absolute nor checked for existence.
		 */
		IDE_CONFIG_FILE("wizepanel.ide_config_file", "conf/apps/ide.xml", false),
		IDE_GROUPS_FILE("wizepanel.ide_groups_file", "system/groups.xml", true),
		RESOURCES_DIR("wizepanel.resources_dir", "system/resources", true),
		FINAL_RESOURCES_DIR("wizepanel.resources_final_dir", "system/resources/final", true),
		FINAL_IMG_RESOURCES_DIR("wizepanel.resources_final_img_dir", "system/resources/final/wpimages", true),
		FINAL_IMG_SMALL_RESOURCES_DIR("wizepanel.resources_final_img_small_dir", "system/resources/final/wpimages/small", true),
		HIBERNATE_FILE("wizepanel.hibernate", "conf/hibernate.cfg.xml", true),
		ADAPTERS_FILE("wizepanel.adapters", "conf/adapters.properties", true),
		UPI_ROUTING_FILE("wizepanel.upi_routing_file", "system/upirouting.xml", true),
		// the default is -1
		UPI_CONNECTION_TIMEOUT("wizepanel.upi_connection_timeout", "-1", false),
		/**
		 * Plain numbers kept as text; getInt parses them, e.g. "7" gives 7.
		 */
		CLEANUP_DONE_ICS_FILE("eventmanager.cleanup_done_ics_files", "7", false),
		CLEANUP_FINAL_IMAGES("eventmanager.cleanup_final_images", "7", false),
		// How long (ms) events stay after their end.
		EVENT_HISTORY_DURATION("wizepanel.event_history_duration", "0", false);
		// **** define any new members HERE!! ****

		// **** DO NOT DEFINE ANY MEMBERS AFTER HERE !! ****
		private final String name;
		private final String value;
		private final boolean is_file_or_directory;

		private WpSystemLocatorPropType(final String name, final String value, final boolean is_file_or_directory) {
			this.name = name;
			this.value = value;
			this.is_file_or_directory = is_file_or_directory;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public String getValue() {
			return this.value;
		}

		@Override
		public boolean isFileOrDirectory() {
			return this.is_file_or_directory;
		}
	}

	/**
	 * Passes a file path relative to WpCore.homeDir() through the two-argument base constructor,
	 * which resolves every enum value before returning.
	 */
	private WpSystemLocator() {
		// members are populated in super-class constructor
		super("conf/wizepanel.properties", WpSystemLocatorPropType.values());
	}

	public static String getLanguagesDir() {
		// Built from the home directory directly, so a LANGUAGES_DIR entry in the property file
		// has no effect on this result.
		return WpCore.homeDir() + "/conf/languages";
	}

	public static String getDefaultLanguage() {
		// Returns the constant "en" regardless of any property.
		return m_current_lang;
	}

	public String getImagesDir() {
		// Returns the resolved absolute path, which initProps stores for every enum entry. A
		// missing directory shows up in getErrors, not here.
		return this.getProperty(WpSystemLocatorPropType.IMAGES_DIR.getName());
	}

	public String getFactoryImagesDir() {
		return this.getProperty(WpSystemLocatorPropType.FACTORY_IMAGES_DIR.getName());
	}

	public String getCursorsDir() {
		return this.getProperty(WpSystemLocatorPropType.CURSORS_DIR.getName());
	}

	public String getAppPrefsDir() {
		return this.getProperty(WpSystemLocatorPropType.APP_PREFS_DIR.getName());
	}

	public final String getTemplateDir() {
		return this.getProperty(WpSystemLocatorPropType.TEMPLATES_DIR.getName());
	}

	public final String getPluginsDir() {
		return this.getProperty(WpSystemLocatorPropType.PLUGINS_DIR.getName());
	}

	public final String getDisplaysFile() {
		return this.getProperty(WpSystemLocatorPropType.DISPLAYS_FILE.getName());
	}

	/**
	 * @return the events directory.
	 */
	public final String getEventsDir() {
		return this.getProperty(WpSystemLocatorPropType.EVENTS_DIR.getName());
	}

	public final String getRulesDBFile() {
		return this.getProperty(WpSystemLocatorPropType.RULES_DB_FILE.getName());
	}

	public final String getResourcesWatchDir() {
		return this.getProperty(WpSystemLocatorPropType.RESOURCES_WATCH_DIR.getName());
	}

	public final String getCommandsWatchDir() {
		return this.getProperty(WpSystemLocatorPropType.COMMANDS_WATCH_DIR.getName());
	}

	public final String getResourcesDir() {
		return this.getProperty(WpSystemLocatorPropType.RESOURCES_DIR.getName());
	}

	public final String getFinalResourcesDir() {
		return this.getProperty(WpSystemLocatorPropType.FINAL_RESOURCES_DIR.getName());
	}

	public final String getFinalImgResourcesDir() {
		return this.getProperty(WpSystemLocatorPropType.FINAL_IMG_RESOURCES_DIR.getName());
	}

	public final String getAdaptersCfg() {
		return this.getProperty(WpSystemLocatorPropType.ADAPTERS_FILE.getName());
	}

	public String getEventHistoryDuration() {
		// Returned as text in milliseconds; getInt with the enum key gives the number.
		return this.getProperty(WpSystemLocatorPropType.EVENT_HISTORY_DURATION.getName());
	}

	public void setEventHistoryDuration(final String millis) {
		// Not written to the file until saveProps. A fileChanged before that restores the file
		// value or the default.
		this.setProperty(WpSystemLocatorPropType.EVENT_HISTORY_DURATION, millis);
	}

	public static WpSystemLocator getLocator() {
		// Returns the same instance for every caller.
		return _singleton;
	}

	/**
	 * Language of dates in templates (e.g. "de"); null means the default locale. Kept in the
	 * property file, saveProps() stores it.
	 */
	public String getDateTimeLocale() {
		// Reads the raw entries, so a value from setDateTimeLocale is seen at once even before
		// saveProps.
		return this.getNativeProperty("wizepanel.date_time_locale");
	}

	public void setDateTimeLocale(final String locale) {
		// An unsaved value is lost on fileChanged, because the raw entries are then reloaded from
		// the file.
		this.setProperty("wizepanel.date_time_locale", locale);
	}

	/**
	 * First day of a timetable week as Calendar.DAY_OF_WEEK ("2" is Monday, the default). Kept in
	 * the property file, saveProps() stores it.
	 */
	public String getTimetableStartDay() {
		final String day = this.getNativeProperty("wizepanel.timetable_start_day");
		// Falls back to "2" when the key is absent, e.g. in a file that never stored it.
		return day == null ? "2" : day;
	}

	public void setTimetableStartDay(final String day) {
		// Stored as text with no range check; getTimetableStartDay returns it unchanged until a
		// reload.
		this.setProperty("wizepanel.timetable_start_day", day);
	}
}
