/*
 * Names the system's configurable locations and settings as enum constants. Each constant pairs a
 * property key with a default value and a flag saying whether that value is a file-system path.
 * The constructor passes the properties file path, the home directory and all constants to
 * AWpLocator. The instance getters then look values up with getProperty, using each constant's
 * key. The home directory is static state shared by all callers: it is read from the
 * WIZEPANEL_HOME environment variable when the class loads, and setWizePanelHome can replace it;
 * the static helpers build paths from it directly, not from properties.
 */
package de.tordelia.wizepanel.core.locator;

public class WpSystemLocator extends AWpLocator {

	/**
	 * Each constant holds its property key, its default and a path flag. Defaults flagged true are
	 * relative paths such as "conf/images". Those flagged false are plain values such as "false",
	 * "0" or queue names.
	 */
	public enum WpSystemLocatorPropType implements IWpLocatorPropertyType {
		APP_PREFS_DIR ("wizepanel.conf/apps/", "conf/apps", true), 
		TEMPLATES_DIR("wizepanel.templates_dir", "system/templates", true), 
		LANGUAGES_DIR ("wizepanel.languages_dir", "conf/languages", true), 
		IMAGES_DIR ("wizepanel.images_dir", "conf/images", true), 
		CURSORS_DIR ("wizepanel.cursors_dir", "conf/images/cursors", true), 
		FACTORY_IMAGES_DIR ("wizepanel.factory_images_dir", "conf/images/factory", true),
	    DISPLAYS_FILE ("wizepanel.displays_file", "system/displays.xml", true), 
	    PLUGINS_DIR("wizepanel.lib_dir", "lib/", true),
	    PLUGINS_TORDELIA_DIR ("wizepanel.lib_tordelia_dir", "lib/tordelia", true), 
	    PLUGINS_EXTERN_DIR ("wizepanel.lib_extern_dir", "lib/extern", true), 
		EVENTS_DIR ("wizepanel.events_dir", "system/events", true),
		EVENTS_SPOOL_DIR ("wizepanel.events_spool_dir", "system/events/spool", true),
		/**
		 * These switches default to the strings "false" and are flagged as non-path values.
		 */
		EVENTS_USE_BLANKS ("wizepanel.events_use_blanks", "false", false),
		EVENTS_ALLOW_EXPIRED ("wizepanel.events_allow_expired", "false", false),
		RULES_DB_FILE ("wizepanel.rules_db_file", "system/rules.xml", true),
		RESOURCES_WATCH_DIR ("wizepanel.resources_watch_dir", "system/resources/spool", true),
		RESOURCES_CSV_WATCH_DIR ("wizepanel.resources_csv_watch_dir", "system/resources/spool/csv", true),
	 	COMMANDS_WATCH_DIR ("wizepanel.commands_watch_dir", "system/commands/spool", true), 
	 	COMMANDS_WATCH_RESPONSE_DIR ("wizepanel.commands_watch_response_dir", "system/commands/responses", true), 
		IDE_CONFIG_FILE ("wizepanel.ide_config_file", "conf/apps/ide.xml", true), 
	 	IDE_GROUPS_FILE ("wizepanel.ide_groups_file", "system/groups.xml", true), 
	 	WP_DATA_FILE ("wizepanel.wpdata_file", "system/wpdata.xml", true),	 	
	 	RESOURCES_DIR ("wizepanel.resources_dir", "system/resources", true), 
	 	FINAL_RESOURCES_DIR ("wizepanel.resources_final_dir", "system/resources/final", true), 
	 	FINAL_IMG_RESOURCES_DIR ("wizepanel.resources_final_img_dir", "system/resources/final/wpimages", true), 
	 	FINAL_IMG_SMALL_RESOURCES_DIR ("wizepanel.resources_final_img_small_dir", "system/resources/final/wpimages/small", true),
		TEMP_DIR ("wizepanel.temp_dir", "tmp", true),
		JMS_FILE ("wizepanel.jms", "conf/jms.properties", true), 
		HIBERNATE_FILE ("wizepanel.hibernate", "conf/hibernate.cfg.xml", true),
		ADAPTERS_FILE ("wizepanel.adapters", "conf/adapters.properties", true),
		

		UPI_ROUTING_FILE ("wizepanel.upi_routing_file", "system/upirouting.xml", true),
		UPI_PROTOCOLS_INFO_DIR ("wizepanel.upi_protocols_info_dir", "system/protocols/info", true),
		
		// Queue names
	 	RESOURCE_BUILDER_QUEUE ("wpqueue.WPEventQueue", "WP.EventQueue", false),
	 	/**
	 	 * Queue-name constants are flagged false, and their keys use the "wpqueue." prefix instead
	 	 * of "wizepanel.".
	 	 */
	 	UNFILTERED_RESPONSE_QUEUE ("wpqueue.WPUnfilteredResponseQueue", "WP.UnfilteredResponseQueue", false),
	 	END_RESPONSE_QUEUE ("wpqueue.WPResponseQueue", "WP.ResponseQueue", false),
	 	EXTERN_RESPONSE_QUEUE ("wpqueue.WPExternResponseQueue", "WP.ExternResponseQueue", false), 
	 	COMMAND_QUEUE ("wpqueue.WPCommandQueue", "WP.CommandQueue", false),
	 	LAUNCHER_INPUT_QUEUE ("wpqueue.LauncherInput", "WP.LauncherInput", false),
	 	LAUNCHER_OUTPUT_QUEUE ("wpqueue.LauncherOutput", "Wp.LauncherOutput", false),
	 	
	 	/**
	 	 * Default "0" is a plain value flagged false, and its key uses the "eventmanager." prefix.
	 	 */
	 	CLEANUP_DONE_ICS_FILE ("eventmanager.cleanup_done_ics_files", "0", false); 
		
		// Prop values
		private final String name; 
		private final String value;
		private final boolean is_file_or_directory;
		
		/**
		 * Runs once per constant when the enum class initialises; the three fields are final and
		 * never change afterwards.
		 */
		WpSystemLocatorPropType (String name, String value, boolean is_file_or_directory) {
			this.name = name;
			this.value = value; 
			this.is_file_or_directory = is_file_or_directory;
		}
		
		/**
		 * The three accessors satisfy IWpLocatorPropertyType and return the values fixed by the
		 * constructor.
		 */
		@Override
		public String getName () { return name; }
		
		@Override
		public String getValue () { return value; }
		
		@Override
		public boolean isFileOrDirectory () { return is_file_or_directory; }
	};
	
	// State data
	private static String SystemEnvironmentWizePanelDebug = "WIZEPANEL_HOME";
	/**
	 * Holds a system property name in a mutable static, reachable only through its getter and
	 * setter; the home directory itself comes from the environment variable above.
	 */
	private static String SystemPropertyWizePanelHome = "wizepanelide.home";
	
	/**
	 * Set from the WIZEPANEL_HOME environment variable during class initialisation. System.getenv
	 * returns null when that variable is unset, and the static path helpers then put the text
	 * "null" into their results.
	 */
	private static String WizePanelHome = System.getenv(SystemEnvironmentWizePanelDebug);
	
	/**
	 * Fixed language code returned by getDefaultLanguage; it is final and cannot change at run
	 * time.
	 */
	private static final String m_current_lang = "en"; 
	/**
	 * Properties file path given to AWpLocator together with the home directory.
	 */
	private static final String PROPERTIES_FILE = "conf/wizepanel.properties";
	/**
	 * Relative name of a temporary image file; getWpResXmlImgTmpFileName puts the home directory
	 * in front of it.
	 */
	public static final String TMP_RES_XML_IMG_FILE_NAME = "tmp/images/wpresxmlimg.bmp";
	
	/**
	 * Passes the home value current at construction to the superclass. getApplHome instead reads
	 * the static field on each call, so the two can differ after setWizePanelHome.
	 */
	public WpSystemLocator() {
		super(PROPERTIES_FILE, WizePanelHome, WpSystemLocatorPropType.values());
	}
	
	@Override
	protected String getApplHome () { return getWizePanelHome(); }

	public static String getWizePanelHome () { return WizePanelHome; }

	/**
	 * Replaces the shared home for every static helper and for getApplHome on all instances,
	 * including instances that already exist.
	 */
	public static void setWizePanelHome (String wizePanelHome) { WizePanelHome = wizePanelHome; }

	public static String getSystemPropertyWizePanelHome () { return SystemPropertyWizePanelHome; }
	public static void setSystemPropertyWizePanelHome (String systemPropertyWizePanelHome) { SystemPropertyWizePanelHome = systemPropertyWizePanelHome; }
	
	/**
	 * Joins home and the relative name with a backslash, while the relative part keeps its forward
	 * slashes; for example, home C:\wp gives C:\wp\tmp/images/wpresxmlimg.bmp.
	 */
	public static String getWpResXmlImgTmpFileName () {  return ""+WizePanelHome+"\\"+TMP_RES_XML_IMG_FILE_NAME;  }


	/**
	 * Built from the home directory and a fixed subpath equal to the LANGUAGES_DIR default. It
	 * does not read the properties, so a configured wizepanel.languages_dir value has no effect
	 * here.
	 */
	public static String getLanguagesDir () 		{ return WizePanelHome+"/conf/languages"; }
	public static String getDefaultLanguage () 		{ return m_current_lang; }
	
	// Paths from properties
	
	public String getImagesDir () 					{ return getProperty(WpSystemLocatorPropType.IMAGES_DIR.getName()); }
	/**
	 * Each instance getter passes its constant's key, not its default, to getProperty from
	 * AWpLocator; how a missing key is resolved is decided there.
	 */
	public String getFactoryImagesDir ()			{ return getProperty(WpSystemLocatorPropType.FACTORY_IMAGES_DIR.getName()); }
	public String getCursorsDir () 					{ return getProperty(WpSystemLocatorPropType.CURSORS_DIR.getName()); }
	public String getAppPrefsDir () 				{ return getProperty(WpSystemLocatorPropType.APP_PREFS_DIR.getName()); }
	/**
	 * From here on the getters are final, so a subclass cannot redirect them, unlike the four
	 * getters above.
	 */
	public final String getTemplateDir ()			{ return getProperty(WpSystemLocatorPropType.TEMPLATES_DIR.getName()); }
	public final String getPluginsDir () 			{ return getProperty(WpSystemLocatorPropType.PLUGINS_DIR.getName()); }
	public final String getPluginsTordeliaDir () 		{ return getProperty(WpSystemLocatorPropType.PLUGINS_TORDELIA_DIR.getName()); }
	public final String getPluginsExternDir () 		{ return getProperty(WpSystemLocatorPropType.PLUGINS_EXTERN_DIR.getName()); }
	public final String getDisplaysFile ()			{ return getProperty(WpSystemLocatorPropType.DISPLAYS_FILE.getName()); }
	public final String getEventsDir ()				{ return getProperty(WpSystemLocatorPropType.EVENTS_DIR.getName());}
	public final String getRulesDBFile		()		{ return getProperty(WpSystemLocatorPropType.RULES_DB_FILE.getName()); }	
	public final String getResourcesWatchDir () 	{ return getProperty(WpSystemLocatorPropType.RESOURCES_WATCH_DIR.getName()); }
	public final String getCommandsWatchDir () 		{ return getProperty(WpSystemLocatorPropType.COMMANDS_WATCH_DIR.getName()); }
	public final String getWpDataFile () 	        { return getProperty(WpSystemLocatorPropType.WP_DATA_FILE.getName()); }
	public final String getResourcesDir ()			{ return getProperty(WpSystemLocatorPropType.RESOURCES_DIR.getName()); }
	public final String getFinalResourcesDir ()		{ return getProperty(WpSystemLocatorPropType.FINAL_RESOURCES_DIR.getName()); }
	public final String getFinalImgResourcesDir ()	{ return getProperty(WpSystemLocatorPropType.FINAL_IMG_RESOURCES_DIR.getName()); }
	public final String getTempDir() 				{ return getProperty(WpSystemLocatorPropType.TEMP_DIR.getName()); }
	/**
	 * These getters return queue names, not paths.
	 */
	public final String getResourceBuilderQueue () 	{ return getProperty(WpSystemLocatorPropType.RESOURCE_BUILDER_QUEUE.getName()); }
	public final String getUnfilteredResponseQueue () { return getProperty(WpSystemLocatorPropType.UNFILTERED_RESPONSE_QUEUE.getName()); }
	public final String getEndResponseQueue ()		{ return getProperty(WpSystemLocatorPropType.END_RESPONSE_QUEUE.getName()); }
	public final String getExternResponseQueue ()	{ return getProperty(WpSystemLocatorPropType.EXTERN_RESPONSE_QUEUE.getName()); }
	public final String getCommandQueue ()			{ return getProperty(WpSystemLocatorPropType.COMMAND_QUEUE.getName()); }
	
	/**
	 * Return the configured locations of the JMS properties file and the adapters properties file.
	 */
	public final String getJMS ()					{ return getProperty(WpSystemLocatorPropType.JMS_FILE.getName()); }
	public final String getAdaptersCfg () 			{ return getProperty(WpSystemLocatorPropType.ADAPTERS_FILE.getName()); }


	
}
