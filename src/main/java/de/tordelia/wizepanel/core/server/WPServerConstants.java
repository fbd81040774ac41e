package de.tordelia.wizepanel.core.server;

/**
 * Command names of the text protocol. ServerRequest parses them with valueOf, so renaming a
 * constant changes which request lines are accepted.
 */
public enum WPServerConstants {
	
	// Get various states and data from server
	LICENSE,				// Returns all license information and the number in use
	STATUS,                 // Returns the status of the server [root/user/session]
	WARNINGS,   			// Returns a list of formatted warning strings
	ROUTING,                // Returns the internal routing entry of the connected device
	TARGET_NAME,    		// Returns name of panel
	TARGET_ROTATION,		// Returns information about the current rotation
	TARGET_COMMENT,			// Returns the name,comment and icon of panel
	/**
	 * The request is logged in full, while the reply is logged only by its length.
	 */
	TARGET_LAST_IMAGE (true, false),		// Returns the last image transferred
	ROUTER_PING,            // Pings a device
	ROUTER_IDENT,           // Identifies the panel and returns some properties
	ROUTER_TIMEZONE,        // Returns the timezone of the panel
	ROUTER_ADD,             // Adds a new session to the active router devices
	ROUTER_NAME,            // Get the name of a router
	
	SESSIONS_LIST,          // Returns the list of currently stored sessions
	SESSIONS_ADD,           // Tells the server to add a session
	SESSION_FIND,			// Tells the server to find the session of the given router

	UPI_VERSION,			// UPI version supported by device and server
	UPI_DYNROUTING,         // UPI dynamic routing
	UPI_TRANSACTION,        // UPI start transaction
	UPI_TRANSACTION_CANCEL, // UPI cancel transaction
	
	// Manipulate templates on server
	TEMPLATE_LIST,			// Returns the list of template present on the server
	/**
	 * The request is logged in full, while the returned content is logged only by its length.
	 */
	TEMPLATE_GET (true, false),			// Returns the content of a template
	/**
	 * The request content is logged only by its length, while the reply is logged in full.
	 */
	TEMPLATE_PUT (false, true),			// Writes new content to a template
	TEMPLATE_RENAME, 		// Renames a template
	TEMPLATE_FONTLIST,      
	
	// Import or export the whole server DB ( file-> ZIP)
	SYSTEM_EXPORT,         // Exports the full state of the server as a ZIP file
	SYSTEM_IMPORT,         // Imports the full state of the server and replace your own
	
	NEXT_EVENTS,			// List of upcoming events and a lockfile name indicating if there was an update of the event database
	EVENTS_RESEND,			// send an event again to the panel displays.
	
	// Manipulate simple events
	SIMPLE_EVENTS_GET_ROOMS,    // Gets a list of all rooms 
	SIMPLE_EVENTS_PUT_ROOMS,
	SIMPLE_EVENTS_GET_EVENT,    // Gets event with ID
	SIMPLE_EVENTS_PUT_EVENT,    // Writes new event to server database or overwrites event with same ID
	SIMPLE_EVENTS_DEL_EVENT,    // Delete event with ID
	NEXT_SIMPLE_EVENTS,          // Returns the list of current and future events and an update flag of the event database
	
	// Manipulate FreeBusy adapters
	ADAPTERS_GET,
	ADAPTERS_PUT,
	ADAPTERS_TEST,
	ADAPTERS_RENAME,

	// Various resources
	RESOURCE_GET (true, false),
	RESOURCE_PUT (false, true),
	
	// Manipulate rules on server
	RULES_GET,
	RULES_PUT,
	
	SCHADCHEN_GET,
	SCHADCHEN_PUT,
	
	// Users and room groups
	USERS_GET,
	USERS_PUT,
	GROUPS_GET,
	GROUPS_PUT,
	
	// Get current active or main group for current session
	CURRENT_GROUP_GET,
	CURRENT_MAIN_GROUP_GET,
	
	// Work with locks (events)
	SET_TEMP_LOCK,
	FORCE_SET_TEMP_LOCK,
	GET_TEMP_LOCK,
	LIFT_TEMP_LOCK,
	
	GET_LATEST_TEMPM,
	SET_LATEST_TEMPM,
	
	// Work with locks (adapters)
	SET_ADAP_LOCK,
	LIFT_ADAP_LOCK,
	
	GET_LATEST_ADAPM,
	SET_LATEST_ADAPM,

	DISPLAYS,
	WIZEPANEL_LOCALE_GET,		// Get current locale
	WIZEPANEL_LOCALE_PUT,		// Set current locale
	WIZEPANEL_LOCALE_GET_ALL,	// Get all available locales

	TIMETABLE_START_DAY_GET,	// Get simple_events timetable start day setting
	TIMETABLE_START_DAY_PUT,	// Put simple_events timetable start day setting

	EVENT_HISTORY_DURATION_GET,	// Get how long events should stay in the simple_events event database
	EVENT_HISTORY_DURATION_PUT,	// Set how long events should stay in the simple_events event database

	
	; // END OF COMMANDS
	
	// Version of this protocol
	public static final String VERSION = "1.14";

	public final boolean request_log;
	public final boolean reply_log;
	
	/**
	 * These flags decide whether ServerRequest.toLog and ServerReply.toLog write the full text or
	 * only its length. Constants declared without arguments log both sides in full.
	 */
	private WPServerConstants (boolean request_log, boolean reply_log) {
		this.request_log = request_log;
		this.reply_log = reply_log;
	}
	
	private WPServerConstants () {
		this.request_log = true;
		this.reply_log = true;
	}
}
