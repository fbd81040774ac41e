/*
 * Lists the server's request types as enum constants, each carrying two final flags, request_log
 * and reply_log. Constants written without arguments get both flags set to true. The few with
 * arguments, such as TEMPLATE_GET or RESOURCE_PUT, switch one flag off.
 */
package de.tordelia.wizepanel.core.server;

public enum WPServerConstants
{
	// Attribut:
	LICENSE, STATUS, WARNINGS,

	// Router:
	ROUTING, TARGET_NAME, TARGET_ROTATION, TARGET_COMMENT, TARGET_LAST_IMAGE(true, false), ROUTER_PING, ROUTER_IDENT, ROUTER_TIMEZONE, ROUTER_ADD, ROUTER_NAME, 

	// Session:
	SESSIONS_LIST, SESSIONS_ADD, SESSION_FIND,
	
	// UPI:
	UPI_VERSION, UPI_DYNROUTING, UPI_TRANSACTION, UPI_TRANSACTION_CANCEL,

	// Templates:
	TEMPLATE_LIST, TEMPLATE_GET(true, false), TEMPLATE_PUT(false, true), TEMPLATE_RENAME, TEMPLATE_FONTLIST,

	// System:
	SYSTEM_EXPORT, SYSTEM_IMPORT,

	// Events:
	NEXT_EVENTS, EVENTS_RESEND, 
	// Simple Events:
	SIMPLE_EVENTS_GET_ROOMS, SIMPLE_EVENTS_PUT_ROOMS, SIMPLE_EVENTS_GET_EVENT, SIMPLE_EVENTS_PUT_EVENT, SIMPLE_EVENTS_DEL_EVENT,

	// Peripherie:
	ADAPTERS_GET, ADAPTERS_PUT, ADAPTERS_TEST, ADAPTERS_RENAME, RESOURCE_GET(true, false), RESOURCE_PUT(false, true), 
	// Rules: 
	RULES_GET, RULES_PUT,
	// Schadchen:
	SCHADCHEN_GET, SCHADCHEN_PUT,

	// Rights:
	USERS_GET, USERS_PUT,
	// Groups:
	GROUPS_GET, GROUPS_PUT, CURRENT_GROUP_GET, CURRENT_MAIN_GROUP_GET, 

	// For Lock Managers:
	SET_TEMP_LOCK, FORCE_SET_TEMP_LOCK, GET_TEMP_LOCK, LIFT_TEMP_LOCK, GET_LATEST_TEMPM, SET_LATEST_TEMPM, SET_ADAP_LOCK, LIFT_ADAP_LOCK, GET_LATEST_ADAPM,
	SET_LATEST_ADAPM, DISPLAYS,

	// Wizepanel general:
	WIZEPANEL_LOCALE_GET, WIZEPANEL_LOCALE_PUT, WIZEPANEL_LOCALE_GET_ALL, TIMETABLE_START_DAY_GET, TIMETABLE_START_DAY_PUT, EVENT_HISTORY_DURATION_GET, EVENT_HISTORY_DURATION_PUT;

	/**
	 * A single static string shared by the whole enum, not a value carried per constant.
	 */
	public final static String VERSION = "1.12";

	/**
	 * Set once by whichever constructor a constant uses and never changed afterwards.
	 */
	public final boolean request_log;
	public final boolean reply_log;

	/**
	 * Used by every constant declared without parentheses, so most constants keep both flags on.
	 */
	WPServerConstants()
	{
		this.request_log = true;
		this.reply_log = true;
	}

	/**
	 * For example, TARGET_LAST_IMAGE(true, false) gives request_log true and reply_log false,
	 * while TEMPLATE_PUT(false, true) gives the reverse.
	 */
	WPServerConstants(boolean request_log, boolean reply_log)
	{
		this.request_log = request_log;
		this.reply_log = reply_log;
	}

}
