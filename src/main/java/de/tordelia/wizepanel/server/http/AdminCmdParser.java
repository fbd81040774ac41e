/*
 * Turns admin command strings into replies: exec parses each one into a ServerRequest, switches on
 * its command to a private handler, and serializes a ServerReply holding the handler's string, a
 * not-changed marker or an error message. Handlers read or change shared singletons (event manager
 * and its scheduler, routing handler, dispatcher pool, user, group and adapter managers, simple
 * events server), and most writers wake the scheduler afterwards. Many getters compare a
 * client-supplied hash, timestamp or file mtime with the current value and throw
 * ServerReplyNotChanged when they match, so only changed data is sent. Four static string lists,
 * shared by every instance, hold per-key locks and latest-modification timestamps keyed by the
 * text before the first '/'.
 */
package de.tordelia.wizepanel.server.http;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.core.server.GetNextEventsInterrupted;
import de.tordelia.wizepanel.core.server.ServerReply;
import de.tordelia.wizepanel.core.server.ServerReplyNotChanged;
import de.tordelia.wizepanel.core.server.ServerRequest;
import de.tordelia.wizepanel.core.server.transfer.EventList;
import de.tordelia.wizepanel.core.server.transfer.SimpleEventsList;
import de.tordelia.wizepanel.core.users.UserManager;
import de.tordelia.wizepanel.eventmanager.FileAdapterManager;
import de.tordelia.wizepanel.eventmanager.RulesLibrary;
import de.tordelia.wizepanel.eventmanager.WPEventManager;
import de.tordelia.wizepanel.eventmanager.cache.CacheEvent;
import de.tordelia.wizepanel.eventmanager.cache.CacheResult;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarUtils;
import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.prot.basic.CommInvoker;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.server.ServiceUtils;
import de.tordelia.wizepanel.server.Services;
import de.tordelia.wizepanel.server.Warnings;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.server.backup_restore.BackupRestore;
import de.tordelia.wizepanel.server.http.adaptertests.AdapterTesterFactory;
import de.tordelia.wizepanel.sessions.Communicator;
import de.tordelia.wizepanel.simple_events.SimpleEventsServer;
import de.tordelia.wizepanel.templates.TemplateManager;
import de.tordelia.wizepanel.upi.UpiUtils;
import de.tordelia.wizepanel.upi.engine.dispatchers.DispatcherPool;
import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;
import de.tordelia.wizepanel.upi.engine.transactions.FinalImage;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResDynamicRouting;
import de.tordelia.wizepanel.upi.res.system.WpUpiSystemResVersion;
import de.tordelia.wizepanel.upi.res.transaction.WpUpiTransaction;
import de.tordelia.wizepanel.upi.res.transaction.WpUpiTransactionCancel;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep no state of their own; the only shared state is the four static lists below, so
 * any instance gives the same results.
 */
class AdminCmdParser {

	private static final Logger m_logger = LogManager.getLogger(AdminCmdParser.class);
	/**
	 * These messages become exception text, which exec copies into the error reply.
	 */
	private static final String ERR_WRONG_NUM_ARGS = "Wrong number of arguments.";
	private static final String ERR_COULD_NOT_OPEN_FILE = "Could not open file";
	private static final String ERR_COULD_NOT_SAVE_FILE = "Could not save to file";
	private static final String ERR_COULD_NOT_FIND_TARGET = "Could not find target";

	/**
	 * Lock entries of the form key/rest. putTempLock adds only when no entry has that key and
	 * forcePutTempLock removes every entry with the key before adding, so each key has at most one
	 * entry.
	 */
	static ArrayList<String> TempMods = new ArrayList<String>();
	/**
	 * Entries key/millis written by setTempLatestModifier, which first drops older entries for the
	 * key, and read by getTempLatestModifier.
	 */
	static ArrayList<String> lastTempMods = new ArrayList<String>();

	/**
	 * Lock entries for AdapMods, handled like TempMods but with no forced variant; putAdapLock
	 * keeps one entry per key.
	 */
	static ArrayList<String> AdapMods = new ArrayList<String>();
	/**
	 * Entries key/millis for adapters, kept like lastTempMods.
	 */
	static ArrayList<String> lastAdapMods = new ArrayList<String>();

	public AdminCmdParser() {
	}

	/**
	 * The request is parsed inside the outer try, so malformed input also ends as an error reply.
	 * A command with no case here leaves the reply as it was constructed.
	 */
	public String exec(String cmd) {
		ServerReply reply = new ServerReply();
		try {
			ServerRequest request = new ServerRequest(cmd);
			m_logger.debug("NEW command: {}", request.toLog());
			try {
				switch (request.getCommand()) {
				case LICENSE:
					reply.setOK(license());
					break;
				case STATUS:
					reply.setOK(ServiceUtils.getStatus());
					break;
				case UPI_VERSION:
					reply.setOK(new WpUpiSystemResVersion().getSystemVersion());
					break;
				case UPI_TRANSACTION:
					reply.setOK(new WpUpiTransaction().getTransactionStatus(request.getData()));
					break;
				case UPI_TRANSACTION_CANCEL:
					reply.setOK(new WpUpiTransactionCancel().cancel(request.getData()));
					break;
				case UPI_DYNROUTING:
					DispatcherPool.getPool().sendUpdateStatsToAllDispatchers();
					reply.setOK(new WpUpiSystemResDynamicRouting().get());
					break;
				case WARNINGS:
					// The data must be an integer; a NumberFormatException reaches the outer catch
					// and becomes the error text.
					reply.setOK(Warnings.getInstance().toJSONString(Integer.parseInt(request.getData())));					
					break;
				case ROUTING:
					reply.setOK(routing(request));
					break;
				case RULES_GET:
					reply.setOK(rules_get(request));
					break;
				case RULES_PUT:
					reply.setOK(rules_put(request));
					break;
				case DISPLAYS:
					reply.setOK(displays());
					break;
				case TARGET_NAME:
					reply.setOK(target_name(request.getData()));
					break;
				case TARGET_ROTATION:
					reply.setOK(target_rotation(request.getData()));
					break;
				case TARGET_COMMENT:
					reply.setOK(target_comment(request.getData()));
					break;
				case TARGET_LAST_IMAGE:
					reply.setOK(target_last_image(request));
					break;
				case ROUTER_PING:
					reply.setOK(router_ping(request.getData()));
					break;
				case ROUTER_IDENT:
					reply.setOK(router_ident(request.getData()));
					break;
				case ROUTER_TIMEZONE:
					reply.setOK(router_timezone(request.getData()));
					break;
				case ROUTER_NAME:
					reply.setOK(router_name(request.getData()));
					break;
				case ROUTER_ADD:
					reply.setOK(router_add(request.getData()));
					break;
				case SESSIONS_LIST:
					reply.setOK(sessions_list(request));
					break;
				case SESSIONS_ADD:
					// The raw data is handed to the WpSession constructor and queued on the
					// Communicator; the reply is an empty OK.
					Communicator.instance.add(new WpSession(request.getData()));
					reply.setOK("");
					break;
				case SESSION_FIND:
					// An empty id is rejected before the finished sessions are scanned.
					if (request.getData().isEmpty()) 
					{
						reply.setError("id empty");
						break;
					}
					boolean notFound = true;

					List<WpSession> finishedSessions = Communicator.instance.getFinishedSessions();
					// The list is iterated under its own monitor, the same lock sessions_list
					// takes when it walks the list.
					synchronized (finishedSessions) {
						for (WpSession s : finishedSessions) {
							// Ids match case-insensitively, and the first matching session
							// supplies the reply.
							if (s.getAttributes().getID().equalsIgnoreCase(request.getData())) {
								reply.setOK(s.getResponse().getResponseData());
								notFound = false;
								break;
							}
						}
					}
					
					// Without a match the reply is an error, not an empty OK.
					if(notFound)
						reply.setError("Not found!");
					

					break;
				case TEMPLATE_LIST:
					reply.setOK(template_list(request));
					break;
				case TEMPLATE_GET:
					reply.setOK(template_get(request.getData()));
					break;
				case TEMPLATE_PUT:
					reply.setOK(template_put(request));
					break;
				case TEMPLATE_RENAME:
					reply.setOK(template_rename(request));
					break;
				case TEMPLATE_FONTLIST:
					reply.setOK(template_fontlist());
					break;
				case SYSTEM_EXPORT:
					reply.setOK(system_export(request.getData()));
					break;
				case SYSTEM_IMPORT:
					reply.setOK(system_import(request.getData()));
					break;
				case NEXT_EVENTS:
					reply.setOK(next_events(request));
					break;
				case EVENTS_RESEND:
					reply.setOK(events_resend(request.getData()));
					break;
				case ADAPTERS_GET:
					reply.setOK(adapters_get(request));
					break;
				case ADAPTERS_PUT:
					reply.setOK(adapters_put(request));
					break;
				case ADAPTERS_TEST:
					reply.setOK(adapters_test(request));
					break;
				case ADAPTERS_RENAME:
					reply.setOK(adapters_rename(request));
					break;
				case RESOURCE_GET:
					reply.setOK(resource_get(request.getData()));
					break;
				case RESOURCE_PUT:
					reply.setOK(resource_put(request));
					break;
				case SCHADCHEN_GET:
					reply.setOK(schadchen_get(request));
					break;
				case SCHADCHEN_PUT:
					reply.setOK(schadchen_put(request.getData()));
					break;
				case USERS_GET:
					reply.setOK(users_get(request));
					break;
				case USERS_PUT:
					reply.setOK(users_put(request.getData()));
					break;
				case GROUPS_GET:
					reply.setOK(groups_get(request));
					break;
				case GROUPS_PUT:
					reply.setOK(groups_put(request.getData()));
					break;
				case CURRENT_GROUP_GET:
					reply.setOK(current_group_get(request.getData()));
					break;
				case CURRENT_MAIN_GROUP_GET:
					reply.setOK(current_main_group_get(request.getData()));
					break;		
				case SIMPLE_EVENTS_GET_ROOMS:
					reply.setOK(simple_events_get_rooms());
					break;		
				case SIMPLE_EVENTS_PUT_ROOMS:
					reply.setOK(simple_events_put_rooms(request.getData()));
					break;		
				case SIMPLE_EVENTS_PUT_EVENT:
					reply.setOK(simple_events_put_event(request.getData()));
					break;						
				case SIMPLE_EVENTS_GET_EVENT:
					reply.setOK(simple_events_get_event(request.getData()));
					break;						
				case SIMPLE_EVENTS_DEL_EVENT:
					reply.setOK(simple_events_del_event(request.getData()));
					break;						
				case NEXT_SIMPLE_EVENTS:
					reply.setOK(next_simple_events(request));
					break;						
					
				case WIZEPANEL_LOCALE_GET_ALL:
					reply.setOK(get_all_java_locales());
					break;
				case WIZEPANEL_LOCALE_GET:
					reply.setOK(get_WizePanel_Locale(request.getData()));
					break;
				case WIZEPANEL_LOCALE_PUT:
					// Data has the form value/group, e.g. "de/superGroup" gives param "de" and
					// group "superGroup"; only the first two parts are used, and data without a
					// '/' throws ArrayIndexOutOfBoundsException, which becomes an error reply.
					reply.setOK(put_WizePanel_Locale(request.getData().split("/")[0], request.getData().split("/")[1]));
					break;					
				case TIMETABLE_START_DAY_GET:
					reply.setOK(getTimetableStartDay(request.getData()));
					break;
				case TIMETABLE_START_DAY_PUT:
					reply.setOK(putTimetableStartDay(request.getData().split("/")[0], request.getData().split("/")[1]));
					break;
				case EVENT_HISTORY_DURATION_GET:
					reply.setOK(getEventHistoryDuration(request.getData()));
					break;
				case EVENT_HISTORY_DURATION_PUT:
					reply.setOK(putEventHistoryDuration(request.getData().split("/")[0], request.getData().split("/")[1]));
					break;
					
				case SET_TEMP_LOCK:
					reply.setOK(putTempLock(request.getData()));
					break;
				case FORCE_SET_TEMP_LOCK:
					reply.setOK(forcePutTempLock(request.getData()));
					break;									
				case LIFT_TEMP_LOCK:
					reply.setOK(liftTempLock(request.getData()));
					break;				
				case GET_TEMP_LOCK:
					reply.setOK(getTempLock(request.getData()));
					break;	
				case GET_LATEST_TEMPM:
					reply.setOK(getTempLatestModifier(request.getData()));
					break;
				case SET_LATEST_TEMPM:
					reply.setOK(setTempLatestModifier(request.getData()));
					break;
					
				case SET_ADAP_LOCK:
					reply.setOK(putAdapLock(request.getData()));
					break;								
				case LIFT_ADAP_LOCK:
					reply.setOK(liftAdapLock(request.getData()));
					break;					
				case GET_LATEST_ADAPM:
					reply.setOK(getAdapLatestModifier(request.getData()));
					break;	
				case SET_LATEST_ADAPM:
					reply.setOK(setAdapLatestModifier(request.getData()));
					break;
				}
			} catch (ServerReplyNotChanged ex) {
				// A handler's ServerReplyNotChanged turns into the not-changed reply rather than
				// an error.
				reply.setNotChanged();
			}
			m_logger.debug("REPLY: {}", reply.toLog(request.getCommand()));
		} catch (Exception e) {
			// Any exception, runtime ones included, is logged and its message becomes the error
			// text; that message may be null.
			m_logger.error(e.getMessage(), e);
			reply.setError(e.getMessage());
		}
		
		return reply.toString();
	}



	
	

	/**
	 * Returns "" whether the entry was added or an entry for the key already existed, so callers
	 * need getTempLock to learn who holds it. Example: with "5/x" stored, putTempLock("5/y")
	 * leaves "5/x" in place.
	 */
	private String putTempLock(String entry) {
		// entries are keyed by the part before the first '/'; an existing lock is kept
		for (String s : TempMods) {
			if (s.startsWith(entry.split("/")[0] + "/")) {
				return "";			
			}
		}
		TempMods.add(entry);			
		return "";
	}
	
	private String forcePutTempLock(String entry) {
		// replaces any existing lock with the same key
		Iterator<String> it = TempMods.iterator();
		// Removing through the iterator avoids the ConcurrentModificationException that
		// list.remove inside a for-each would raise.
		while (it.hasNext()) {
			String s = it.next();
			if (s.startsWith(entry.split("/")[0] + "/")) {
				it.remove();
			}
		}
		TempMods.add(entry);			
		return "";
	}

	/**
	 * The first entry whose key matches decides the result: if it equals entry it is removed and
	 * "true" is returned; any other holder gives "false" and nothing is removed. With "5/x"
	 * stored, "5/y" gives "false", "5/x" gives "true" and removes the entry, and "6/x" gives
	 * "true".
	 */
	private String liftTempLock(String entry) {
		Iterator<String> it = TempMods.iterator();
		while (it.hasNext()) {
			String s = it.next();
			if (s.startsWith(entry.split("/")[0] + "/") && !s.equals(entry)) {
				return "false";			
			} else if (s.equals(entry)) {
				it.remove();
				return "true";					
			}
		}
		// no lock held for this key
		return "true";
	}

	/**
	 * Same decision as liftTempLock without removal: "true" when the caller's exact entry is
	 * stored or nobody holds the key, and "false" when another entry holds it.
	 */
	private String getTempLock(String entry) {
		for (String s : TempMods) {
			if (s.startsWith(entry.split("/")[0] + "/") && !s.equals(entry)) {
				return "false";			
			} else if (s.equals(entry)) {
				return "true";					
			}
		}
		// no lock held for this key
		return "true";
	}

	/**
	 * Takes the key as-is, with no '/', and returns the second '/'-field of the first match, which
	 * is the timestamp setTempLatestModifier stored, or "" if none exists.
	 */
	private String getTempLatestModifier(String entry) {
		//try get last modifier
		for (String s : lastTempMods) {
			if  (s.startsWith(entry + "/")) {
				return s.split("/")[1];
			}
		}
		return "";
	}

	/**
	 * Example: entry "7" at millis 1000 stores "7/1000" and returns "1000". An entry that already
	 * contains '/' uses its first part as key and returns its second part rather than the time.
	 */
	private String setTempLatestModifier(String entry) {
		//add new modifier
		String e = entry + "/" + String.valueOf(new Date().getTime());

		//try remove older entries
		Iterator<String> it = lastTempMods.iterator();
		while (it.hasNext()) {
			String s = it.next();
			if  (s.startsWith(e.split("/")[0] + "/")) {
				it.remove();
			}
		}
		lastTempMods.add(e);
		return e.split("/")[1];
	}



	
	
	
	/**
	 * Same rule as putTempLock, on AdapMods.
	 */
	private String putAdapLock(String entry) {
		for (String s : AdapMods) {
			if (s.startsWith(entry.split("/")[0] + "/")) {
				return "";			
			}
		}
		AdapMods.add(entry);			
		return "";
	}

	/**
	 * Same decision as liftTempLock, on AdapMods: a foreign holder gives "false" and the caller's
	 * exact entry is removed.
	 */
	private String liftAdapLock(String entry) {
		Iterator<String> it = AdapMods.iterator();
		while (it.hasNext()) {
			String s = it.next();
			if (s.startsWith(entry.split("/")[0] + "/") && !s.equals(entry)) {
				return "false";			
			} else if (s.equals(entry)) {
				it.remove();
				return "true";					
			}
		}
		// no lock held for this key
		return "true";
	}
	
	/**
	 * Returns the stored millis for the key from lastAdapMods, or "" if none exists.
	 */
	private String getAdapLatestModifier(String entry) {
		//try get last modifier
		for (String s : lastAdapMods) {
			if  (s.startsWith(entry + "/")) {
				return s.split("/")[1];
			}
		}
		return "";
	}

	/**
	 * Same as setTempLatestModifier: replaces the key's earlier entries in lastAdapMods and
	 * returns the new millis.
	 */
	private String setAdapLatestModifier(String entry) {
		//add new modifier
		String e = entry + "/" + String.valueOf(new Date().getTime());

		//try remove older entries
		Iterator<String> it = lastAdapMods.iterator();
		while (it.hasNext()) {
			String s = it.next();
			if  (s.startsWith(e.split("/")[0] + "/")) {
				it.remove();
			}
		}
		lastAdapMods.add(e);
		return e.split("/")[1];
	}




	
	
	

	/**
	 * Returns the Schadchen's string form, the same text schadchen_put accepts.
	 */
	private String schadchen_get(ServerRequest request) {
		return Services.app.eventManager().getSchadchen().toString();
	}
	
	/**
	 * The text is parsed against the full adapter list, and the configured file is written only
	 * when fromString reports true; either way the reply is "".
	 */
	private String schadchen_put(String data) {
		Schadchen shadchen = Services.app.eventManager().getSchadchen();
		if (shadchen.fromString(data,
				FileAdapterManager.getManager().getAllAdapters())) {
			shadchen.save(WpUpiServerStaticFactory.getServerLocator().getString(
					WpUpiServerLocator.WpUpiServerLocatorPropType.SCHADCHEN_CFG_FILE));
		}
		return "";
	}

	/**
	 * Returns the user manager's string form without any hash check.
	 */
	private String users_get(ServerRequest request) {
		return UserManager.getManager().toString();
	}
	
	/**
	 * Persists to the user management file only when fromString reports true.
	 */
	private String users_put(String data) {
		if (UserManager.getManager().fromString(data)) {
			UserManager.getManager().saveToFile(
					WpUpiServerStaticFactory.getServerLocator().getString(
							WpUpiServerLocator.WpUpiServerLocatorPropType.USER_MANAGEMENT_FILE));
		}
		
		return "";
	}

	/**
	 * Asks SessionHandler with only the data; a failure is printed and "none" is returned instead
	 * of an error reply.
	 */
	private String current_group_get(String data) {
		try {
			return SessionHandler.accept(data, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "none";
	}
		
	/**
	 * Like current_group_get, a failure yields "none".
	 */
	private String current_main_group_get(String data) {
		try {
			return SessionHandler.getMainGroup(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "none";
	}

	/**
	 * The client sends the hashCode of the group text it last received; an equal hash means
	 * nothing changed.
	 */
	private String groups_get(ServerRequest request) throws Exception {
		String res = GroupManager.getManager().toString();
		if (res.hashCode() == request.getHash()) {
			throw new ServerReplyNotChanged();
		}
		return res;
	}
	
	/**
	 * Also used by the group-scoped put methods below, which pass the manager's own string back
	 * through it so that the updated groups are saved.
	 */
	private String groups_put(String data) {
		if (GroupManager.getManager().fromString(data)) {
			GroupManager.getManager().saveToFile(
					WpUpiServerStaticFactory.getServerLocator().getString(
							WpUpiServerLocator.WpUpiServerLocatorPropType.GROUP_MANAGEMENT_FILE));
		}
		
		return "";
	}
	
	/**
	 * The hash is taken from the raw file text, not from the JSON wrapper, so the client must hash
	 * the "raw" value it got.
	 */
	private String rules_get(ServerRequest request) throws Exception {
		
		String rules_raw = WpFileUtils.readTextFile(new File(WpSystemLocator.getLocator().getRulesDBFile()));
		if (rules_raw.hashCode() == request.getHash()) {
			throw new ServerReplyNotChanged();
		}
		JSONObject res = new JSONObject();
		res.put("raw", rules_raw);
		return res.toString();
	}	
	
	/**
	 * If parsing throws, save and wakeup are skipped and the exception becomes the error reply;
	 * the scheduler is woken only after a successful save.
	 */
	private String rules_put(ServerRequest request) throws Exception {
		JSONObject param = new JSONObject(request.getData());
		
		String rules_raw = param.getString("raw");
		RulesLibrary.getSingleton().parse_xml_stream(rules_raw);
		RulesLibrary.getSingleton().save();

		Services.app.eventManager().getScheduler().wakeup();

		return "";
	}	

	/**
	 * Wraps the displays file text under "raw"; there is no hash check, so it is always sent.
	 */
	private String displays() throws Exception {
		JSONObject result = new JSONObject();
		result.put("raw", WpFileUtils.readTextFile(new File(WpSystemLocator.getLocator().getDisplaysFile())));
		return result.toString();
	}

	/**
	 * The path uses the WIZEPANEL_HOME environment placeholder resolved by WpFile, and the file is
	 * read as UTF-8.
	 */
	private String license() {
		return WpFileUtils.readTextFile(
				new WpFile("${env_var:WIZEPANEL_HOME}/license.txt").getJavaFile(), 
				Charset.forName("UTF-8"));
	}

	/**
	 * Data is the number of events to fetch. Each cached result becomes one entry with a "start -
	 * end" label built by WpTimeUtils.date2str, then the list is sorted before serialization.
	 */
	private String next_events(ServerRequest request) throws Exception {
		int count = Integer.parseInt(request.getData());
		WPEventManager evm = Services.app.eventManager();
		
		EventList events = new EventList();
		try {
			// A ConcurrentModificationException while walking the event manager's results is
			// reported as GetNextEventsInterrupted.
			for (CacheResult res : evm.getNextEvents(count)) {
				
				
				
				events.addEvent(res.getEvent().getUID(), res.getEvent().isSimpleEvents(), res.getEvent()
						.getAdapterName(), res.getEvent().getTargetName(), res
						.getEvent().getSummary(), res.getEventTime().getStart(),
						res.getEventTime().getEnd(), WpTimeUtils.date2str(res
								.getEventTime().getStart())
								+ " - "
								+ WpTimeUtils.date2str(res.getEventTime()
										.getEnd()), res.getDisplayOn(), res.getEvent().isSimpleEventsNonMain());


				
			}
			events.sort();
		} catch (ConcurrentModificationException ex) {
			throw new GetNextEventsInterrupted();
		}
		
		
		String res = events.toJSONString();
		// The hash compared here is the hashCode of the finished JSON, so any change in any field
		// sends a full reply.
		if (request.getHash() == res.hashCode()) {
			throw new ServerReplyNotChanged();
		}
		return res;
	}
	
	
	/**
	 * This method should return all ical events from a specif number of days
	 * If not changed, return exception (like next_events)
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private String next_simple_events(ServerRequest request) throws Exception {
		
		// Data is a number of days ahead; a non-numeric value throws NumberFormatException.
		int interval = Integer.parseInt(request.getData());
		SimpleEventsList events = new SimpleEventsList();
		
		List<String> eventsList = new LinkedList<String>();
		
		// Fills eventsList with the raw events and returns a hash that is compared with the
		// client's hash at the end.
		final long hash = SimpleEventsServer.getServer().getEvents(request.getHash(), eventsList);
		

		
		try {
			Calendar nowTime = Calendar.getInstance();
			
			

			for(String event : eventsList){
				
				// Each raw event is parsed into a CalendarEvent and wrapped in a CacheEvent that
				// expands its recurrences.
				CalendarEvent calEvent = CalendarUtils.create_event(event, this);
				CacheEvent cacheEvent = new CacheEvent(calEvent);

				// from is now minus the system event history duration, taken in milliseconds; e.g.
				// "3600000" puts it one hour back. It is recomputed for each event.
				DateTime from = new DateTime();
				from.setTime(from.getTime() - Long.valueOf(WpSystemLocator.getLocator().getEventHistoryDuration()));

				// to is midnight at the start of the day interval days from now: interval 1 gives
				// the coming midnight, while 0 gives the midnight that began today.
				Calendar todayCal = Calendar.getInstance();
				todayCal.add(Calendar.DATE, interval);
				todayCal.set(Calendar.HOUR_OF_DAY, 0);
				todayCal.set(Calendar.MINUTE, 0);
				todayCal.set(Calendar.SECOND, 0);
				DateTime to = new DateTime(todayCal.getTime());

				// A null list means there are no recurrences in the window.
				List<Period> periods = cacheEvent.getRecurrences(from, to);
				if (periods != null) {
					for (Period p : periods) {

						// this is the time we should display on
						Period displayPeriod = cacheEvent.getDisplayPeriod(p);
						// Occurrences whose display period ends before from are dropped; ones
						// ending at from or later are kept.
						if (!displayPeriod.getEnd().before(from)) {
							CacheResult res = new CacheResult(cacheEvent.getCalendarEvent(), displayPeriod, p);

			

							
							
							// Unlike next_events this entry carries the organizer name and no
							// adapter name.
							events.addEvent(	
									res.getEvent().getUID(), 
									res.getEvent().getTargetName(),
									res.getEvent().getSummary(), 
									res.getEvent().getOrganizerName(),
									
									res.getEventTime().getStart(),							
									res.getEventTime().getEnd(), 
									
									WpTimeUtils.date2str(res.getEventTime().getStart()) + " - " + WpTimeUtils.date2str(res.getEventTime().getEnd()), 
									res.getDisplayOn(), 
									res.getEvent().isSimpleEventsNonMain()
									);
					
						}
					}
				}


				// Check if events has expired
				if (calEvent.isExpired(nowTime.getTime())) {
				}
				
			}
			
			
			
			events.sort();
		} catch (ConcurrentModificationException ex) {
			throw new GetNextEventsInterrupted();
		}
		
		
		String res = events.toJSONString();
		// The full JSON is returned only when the client's hash differs from the server's hash;
		// otherwise the list that was built is discarded.
		if (request.getHash() != hash) {
			return res;
		}
		throw new ServerReplyNotChanged();
		
		
		
	}

	/**
	 * "-1" resends for all targets by passing null; any other value must be a known target id or
	 * the call fails with "Could not find target".
	 */
	private String events_resend(String target) throws Exception {
		if (target.equals("-1")) {
			Services.app.eventManager().resendEvents(null);
		} else {
			UpiTargetItem target_item = get_target_by_id(target);
			Services.app.eventManager().resendEvents(target_item);
		}
		return "";
	}		

	private String simple_events_put_event(String data) throws Exception {
		
		// Data must be a JSON object with "id" and "raw"; a missing key throws JSONException.
		JSONObject param = new JSONObject(data);
		
		SimpleEventsServer.getServer().addEvent(param.getString("id"), param.getString("raw"));
		
		return "";
	}
	
	/**
	 * 
	 * Returning just an entry, not all of them!
	 * @param id
	 * @return
	 * @throws Exception
	 */
	private String simple_events_get_event(String id) throws Exception {
		
		// A null from the server means no event has that id, and it is reported as an error.
		String raw = SimpleEventsServer.getServer().getEvent(id);
		
		if(raw==null){
			throw new Exception("Event not found");
		}
		
		JSONObject result = new JSONObject();
		result.put("raw", raw);
		
		return result.toString();
	}
	
	private String simple_events_del_event(String id) throws Exception {

		// The id is used both as the store key and as the UID removed from the scheduler, so the
		// event disappears from the plan without waiting for a reload.
		SimpleEventsServer.getServer().delEvent(id);
		
		Services.app.eventManager().getScheduler().removeByUID(id);
		
		
		return "";
	}
	
	
	/**
	 * The data is passed unchanged to BackupRestore as the export target.
	 */
	private String system_export(String data) throws Exception {
		BackupRestore.exportTo(data);
		return "";
	}
	
	private String system_import(String data) throws Exception {
		String routing;
		// The routing backup task saves the running table under the handler's lock; holding it
		// keeps that save from writing over the imported file before it is read.
		synchronized (WpUpiServerStaticFactory.getRoutingHandler()) {
			BackupRestore.importFrom(data);
			// The routing table is serialized while the lock is still held, so it reflects the
			// imported file.
			routing = UpiRoutingHandler.getInstance().toJson().toString();
		}
		// the running server reads the imported files as at its start; the adapters' change
		// listeners restart the jobs and reload the schadchen
		UserManager.getManager().fromFile(WpUpiServerStaticFactory.getServerLocator().getString(
				WpUpiServerLocator.WpUpiServerLocatorPropType.USER_MANAGEMENT_FILE));
		// Groups are reloaded from their file just like users above.
		GroupManager.getManager().fromFile(WpUpiServerStaticFactory.getServerLocator().getString(
				WpUpiServerLocator.WpUpiServerLocatorPropType.GROUP_MANAGEMENT_FILE));
		// Rules and adapters are reparsed from the imported files, the same sources rules_get and
		// adapters_get read.
		RulesLibrary.getSingleton().parse_xml_stream(WpFileUtils.readTextFile(new File(WpSystemLocator.getLocator().getRulesDBFile())));
		FileAdapterManager.getManager().fromString(WpFileUtils.readTextFile(new File(WpSystemLocator.getLocator().getAdaptersCfg())));
		// The captured routing is pushed to the dispatchers only after the managers are reloaded,
		// and the scheduler is woken last.
		DispatcherPool.getPool().setRouting(routing);
		Services.app.eventManager().getScheduler().wakeup();
		return "";
	}	
	
	/**
	 * The hash here is the template manager's lastUpdate value; -1 forces a full reply, and the
	 * reply carries last_update for the client to send back next time.
	 */
	private String template_list(ServerRequest request) throws Exception {
		TemplateManager tmpmgr = Services.app.templateManager();
		if (request.getHash() == -1L || request.getHash() != tmpmgr.lastUpdate()) {
			JSONObject res = new JSONObject();
			res.put("last_update", tmpmgr.lastUpdate());
			res.put("templates", tmpmgr.toJSON());
			return res.toString();
		}
		throw new ServerReplyNotChanged();
	}
	
	/**
	 * Only the last path element of data is used, e.g. "a/b/x.tpl" becomes "x.tpl", resolved in
	 * the template location. A null base64 result becomes an error.
	 */
	private String template_get(String data) throws Exception {
		File path = new File(data);
		String content = UpiUtils.file2base64(new WpFile(path.getName(), WpFile.WpFileType.TEMPLATE_FILE).getJavaFile().getAbsolutePath());
		if (content == null) {
			throw new Exception(ERR_COULD_NOT_OPEN_FILE);
		}
		return content;
	}		
	
	/**
	 * Like template_get, but resolved among the final image resources.
	 */
	private String resource_get(String data) throws Exception {
		File path = new File(data);
		String content = UpiUtils.file2base64(new WpFile(path.getName(), WpFile.WpFileType.FINAL_IMG_RESOURCE_FILE).getJavaFile().getAbsolutePath());
		if (content == null) {
			throw new Exception(ERR_COULD_NOT_OPEN_FILE);
		}
		return content;
	}	
	
	/**
	 * Data is a target id; the image path comes from its numeric id. The hash is compared with the
	 * file's mtime, and the reply includes that mtime for the next request.
	 */
	private String target_last_image(ServerRequest request) throws Exception {
		String path = FinalImage.createPath(
				Integer.parseInt(get_target_by_id(request.getData()).getId()));
		File file = new File(path);
		if (!file.exists()) {
			throw new Exception(ERR_COULD_NOT_OPEN_FILE);
		}
		long mtime = file.lastModified();
		if (mtime == request.getHash()) {
			throw new ServerReplyNotChanged();
		}
		String content = UpiUtils.file2base64(file.getAbsolutePath());
		if (content == null) {
			throw new Exception(ERR_COULD_NOT_OPEN_FILE);
		}
		JSONObject json = new JSONObject();

		json.put("mtime", mtime);
		json.put("content", content);
		
		return json.toString();
	}		
	
	/**
	 * A unique file is chosen from the name "studio.png" in the resource location; its chosen name
	 * is returned so the client can refer to the stored image.
	 */
	private String resource_put(ServerRequest request) throws Exception {
		File fl = WpFileUtils.getUniqueFile(
				new WpFile("studio.png", WpFile.WpFileType.FINAL_IMG_RESOURCE_FILE).getResolvedFileName());
		
		if (fl == null) {
			throw new Exception(ERR_COULD_NOT_SAVE_FILE);
		}
		UpiUtils.base642file(request.getData(), fl.getAbsolutePath());
		
		return fl.getName();
	}
	
	/**
	 * The name is cut to its last path element. A request without "data" deletes the template;
	 * otherwise the file is written, its cached copy reset and the scheduler woken.
	 */
	private String template_put(ServerRequest request) throws Exception {
		JSONObject param = new JSONObject(request.getData());
		String name = new File(param.getString("name")).getName();
		String content = null;
		if (param.has("data")) {
			content = param.getString("data");
		}
		if (content == null) {
			new WpFile(name, WpFile.WpFileType.TEMPLATE_FILE).delete();
			return "";
		}
		UpiUtils.base642file(content, new WpFile(name, WpFile.WpFileType.TEMPLATE_FILE).getJavaFile().getAbsolutePath());
		// remove loaded template from cache and reload schedule, if there was 
		// some older version
		Services.app.templateManager().resetEntry(name, null);
		Services.app.eventManager().getScheduler().wakeup();
		return "";	
	}
	/**
	 * Both names are cut to file names within the template location before the file is moved.
	 */
	private String template_rename(ServerRequest request) throws Exception {
		JSONObject param = new JSONObject(request.getData());
		
		String fromS = param.getString("from");
		String toS = param.getString("to");
		
		WpFile from = new WpFile(new File(fromS).getName(), WpFile.WpFileType.TEMPLATE_FILE);
		WpFile to= new WpFile(new File(toS).getName(), WpFile.WpFileType.TEMPLATE_FILE);
		

		WpFileUtils.moveFile(from.getJavaFile(), to.getJavaFile());
		
		return "";	
	}	
	
	/**
	 * Lists the font family names of the local graphics environment as a JSON array.
	 */
	private String template_fontlist() {
		JSONArray font_names = new JSONArray();
		String[] family_names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (String n : family_names ) {
			font_names.put(n);
		}
		return font_names.toString();
	}	

	private String sessions_list(ServerRequest request) throws ServerReplyNotChanged, JSONException {
		// The hash is the Communicator's last update timestamp, which the reply returns as
		// "timestamp".
		if (request.getHash() == Communicator.instance.getLastUpdateTimestamp()) {
			throw new ServerReplyNotChanged();
		}
		JSONArray jobs = new JSONArray();
		JSONObject res = new JSONObject();
		res.put("timestamp", Communicator.instance.getLastUpdateTimestamp());
		res.put("jobs", jobs);
		
		List<WpSession> finishedSessions = Communicator.instance.getFinishedSessions();
		synchronized (finishedSessions) {
			for (WpSession s : finishedSessions) {
				jobs.put(s.toString());
			}   		
		}
		return res.toString();
	}
	

	/**
	 * Data is "host port". The firmware version request is sent once with a read timeout of 2000;
	 * the dispatcher's firmware version is returned, and a failed exchange becomes an error.
	 */
	private String router_ping(String data) throws Exception {
		String[] ar = data.split("\\s+", 2);
		if (ar.length != 2) {
			throw new Exception(ERR_WRONG_NUM_ARGS);
		}
		int port = 0;
		try {
			port = Integer.parseInt(ar[1]);
		} catch (NumberFormatException ex) {
			throw new Exception("Could not parse port: " + ar[1]);
		}
		CommCmDispGetFirmwareVer fw_cmd = new CommCmDispGetFirmwareVer();
		fw_cmd.setRepeatPacket(1);
		fw_cmd.setReadTimeout(2000);

		if (new CommInvoker().ExecuteCommand(ar[0], port, fw_cmd)) {
			return fw_cmd.getDispFirmwareVer();
		}
		throw new Exception("Could not connect to dispatcher.");		
		
	}

	/**
	 * Data is two whitespace-separated fields passed unchanged to dispatcherIdentify.
	 */
	private String router_ident(String data) throws Exception {
		String[] ar = data.split("\\s+", 2);
		if (ar.length != 2) {
			throw new Exception(ERR_WRONG_NUM_ARGS);
		}
		new WpUpiServerDataProxy().dispatcherIdentify(ar[0], ar[1]);
		return "";
	}

	/**
	 * The dispatcher id is host:port, e.g. "host 4000" gives "host:4000"; a non-numeric port
	 * throws NumberFormatException.
	 */
	private String router_add(String data) throws Exception {
		String[] ar = data.split("\\s+", 2);
		if (ar.length != 2) {
			throw new Exception(ERR_WRONG_NUM_ARGS);
		}
		DispatcherItemType dispatcher_item = new DispatcherItemType(ar[0] + ":" + ar[1]);
		dispatcher_item.params().setIp(ar[0]);
		dispatcher_item.params().setPort(Integer.parseInt(ar[1]));
		
		DispatcherPool.getPool().updateDispatcher(dispatcher_item, null, false, false);
		return "";
	}
	
	
	/**
	 * Data is "get x" or "put table"; because exactly two fields are required, "get" also needs a
	 * second word, which is ignored.
	 */
	private String routing(ServerRequest request) throws Exception {
		String[] ar = request.getData().split("\\s+", 2);
		if (ar.length != 2) {
			throw new Exception(ERR_WRONG_NUM_ARGS);
		}
		if (ar[0].equalsIgnoreCase("get")) {
			
			UpiRoutingHandler handler = WpUpiServerStaticFactory.getRoutingHandler();
			// Before serializing, each router with a known dispatcher gets its last-seen age in
			// whole seconds, e.g. 90500 ms ago gives 90, or -1 if it never updated; routers
			// without a dispatcher keep their values.
			for (UpiRouterItem i : (List<UpiRouterItem>) (List) handler.getRouters()) {
				DispatcherItemType d = WpDataManager.getManager().getDispatcherById(i.getId());
				if (d != null) {
					if (d.getLastUpdate() > 0) {
						i.getParams().setLastSeen(
								(int) ((System.currentTimeMillis() - d.getLastUpdate()) / 1000));
					} else {
						i.getParams().setLastSeen(-1);
					}
				}
			}
			
			String routing = handler.toRoutingTable().toString();
			// The hash is the hashCode of the routing table string, so a last-seen age that has
			// advanced also counts as a change.
			if (routing.hashCode() == request.getHash()) {
				throw new ServerReplyNotChanged();
			}
			return routing;
		}
		if (ar[0].equalsIgnoreCase("put")) {
			DispatcherPool.getPool().setRouting(ar[1]);
			return "";
		}
		throw new Exception("Unknown subcommand: " + ar[0]);
	}
	
	/**
	 * Data is "id name", and the name may contain spaces because only the first whitespace splits.
	 * The old name is read before renaming so the Schadchen can follow it, and it is saved only
	 * when renameTarget reports true.
	 */
	private String target_name(String data) throws Exception {
		String[] ar = data.split("\\s+", 2);
		if (ar.length != 2) {
			throw new Exception(ERR_WRONG_NUM_ARGS);
		}
		UpiTargetItem target_item = get_target_by_id(ar[0]);
		
		String oldName = target_item.getParams().getName();
		
		new WpUpiServerDataProxy().setWizepanelName(Integer.parseInt(target_item.getId()), 
				ar[1]);
		
		Schadchen shadchen = Services.app.eventManager().getSchadchen();
		if (shadchen.renameTarget(oldName, ar[1])) {
			shadchen.save(WpUpiServerStaticFactory.getServerLocator().getString(
					WpUpiServerLocator.WpUpiServerLocatorPropType.SCHADCHEN_CFG_FILE));
		}

		return "";
	}
	
	/**
	 * Looks the id up in the routing handler and turns a null into the "Could not find target"
	 * error.
	 */
	private UpiTargetItem get_target_by_id(String data) throws Exception {
		UpiTargetItem target_item = WpUpiServerStaticFactory.getRoutingHandler().getTargetById(data);
		if (target_item == null) {
			throw new Exception(ERR_COULD_NOT_FIND_TARGET);
		}
		return target_item;
	}
	
	/**
	 * Data is "id json", where the JSON's "raw" value is the comment. It is set on the data
	 * manager's panel if one exists and on the routing item, whose table is then saved before the
	 * scheduler wakes.
	 */
	private String target_comment(String data) throws Exception {
		String[] ar = data.split("\\s+", 2);
		if (ar.length != 2) {
			throw new Exception(ERR_WRONG_NUM_ARGS);
		}
		UpiTargetItem target_item = get_target_by_id(ar[0]);
		String comment =  new JSONObject(ar[1]).getString("raw");
		
		// update the display comment in the data manager
		WizePanelItemType wizepanel = WpDataManager.getManager().getWizepanelById(Integer.parseInt(target_item.getId()));
		if (wizepanel != null) {
			wizepanel.params().setComment(comment);
		}
			
		// update display comment in handler and persist the routing table
		target_item.getParams().setComment(comment);
		WpUpiServerStaticFactory.getRoutingHandler().saveRoutingTable();

		Services.app.eventManager().getScheduler().wakeup();

		
		return "";
	}
	
	/**
	 * Both fields must be integers, the target id and the rotation, or NumberFormatException
	 * becomes the error.
	 */
	private String target_rotation(String data) throws Exception {
		String[] ar = data.split("\\s+", 2);
		if (ar.length != 2) {
			throw new Exception(ERR_WRONG_NUM_ARGS);
		}
		int target_id = Integer.parseInt(ar[0]);
		int rotation = Integer.parseInt(ar[1]);
		
		new WpUpiServerDataProxy().setWizepanelRotation(target_id, rotation);
		
		Services.app.eventManager().getScheduler().wakeup();
		
		return "";
	}	
	/**
	 * With only a dispatcher id, an empty timezone string is passed on.
	 */
	private String router_timezone(String data) throws Exception {
		String[] ar = data.split("\\s+", 2);
		if (ar.length != 1 && ar.length != 2) {
			throw new Exception(ERR_WRONG_NUM_ARGS);
		}
		String dispID = ar[0];
		String timezone = "";
		if (ar.length == 2) {
			timezone = ar[1];
		}
		new WpUpiServerDataProxy().setDispatcherTimeZone(dispID, timezone);
		Services.app.eventManager().getScheduler().wakeup();
		
		
		return "";
	}	
	/**
	 * The display name is everything after the first whitespace.
	 */
	private String router_name(String data) throws Exception {
		String[] ar = data.split("\\s+", 2);
		if (ar.length != 2) {
			throw new Exception(ERR_WRONG_NUM_ARGS);
		}
		String dispID = ar[0];
		String displayName = ar[1];
		new WpUpiServerDataProxy().setDispatcherName(dispID, displayName);
		Services.app.eventManager().getScheduler().wakeup();
		
		return "";
	}	
	
	/**
	 * The config is reread from disk before serializing, so the reply and its hash reflect the
	 * file as it is now.
	 */
	private String adapters_get(ServerRequest request) throws Exception {
		FileAdapterManager.getManager().read_config();
		String res = FileAdapterManager.getManager().toJSON().toString();
		if (request.getHash() == res.hashCode()) {
			throw new ServerReplyNotChanged();
		}
		return res;
	}	
	
	private String adapters_put(ServerRequest request) throws Exception {
		// The full adapter configuration text from the request is handed to the manager.
		FileAdapterManager.getManager().fromString(request.getData());
		return "";
	}	
	
	private String adapters_rename(ServerRequest request) throws Exception {
		String[] ar = request.getData().split("\\s+", 2);
		if (ar.length != 2) {
			throw new Exception(ERR_WRONG_NUM_ARGS);
		}
		String from = ar[0];
		String to = ar[1];
		
		// Data is "from to", split at the first whitespace.
		FileAdapterManager.getManager().renameAdapter(from, to);
		return "";
	}

	/**
	 * The single result string of the test is returned as a one-element JSON array.
	 */
	private String adapters_test(ServerRequest request) throws Exception {
		String result = AdapterTesterFactory.test(new JSONObject(request.getData()));
		JSONArray res = new JSONArray();
		res.put(result);
		return res.toString();
	}	
	
	/**
	 * get the list of simple-events-rooms
	 */
	private String simple_events_get_rooms() {
		
		return SimpleEventsServer.getServer().getRooms();
		
	}


	/**
	 * Overwrite the list of simple-events-rooms
	 */
	private String simple_events_put_rooms(String jsonrooms) {
		
		SimpleEventsServer.getServer().setRooms(jsonrooms);
		
		return "";
	}
	
	/**
	 * "superGroup" writes the system-wide locale and saves the properties; any other group is
	 * added again with every field kept except the locale, then saved through groups_put.
	 */
	private String put_WizePanel_Locale(String param, String group) {

		if (group.equals("superGroup")) {
			WpSystemLocator.getLocator().setDateTimeLocale(param);
			WpSystemLocator.getLocator().saveProps();
		} else {
			GroupData gData = GroupManager.getManager().getGroupByName(group);
			GroupManager.getManager().add(gData.name, gData.id, gData.templates, 
					gData.adapters, gData.wizpanels, gData.simpleRooms, gData.historyDuration, gData.timeTableStart, param);			
			// Feeds the manager's own text back through groups_put, which saves only when
			// fromString reports true.
			groups_put(GroupManager.getManager().toString());
		}
		return "";
	}



	/**
	 * Reads the system-wide locale for "superGroup", otherwise the named group's localeLang.
	 */
	private String get_WizePanel_Locale(String group) {
		if (group.equals("superGroup")) {
			return WpSystemLocator.getLocator().getDateTimeLocale(); 
		}
		return GroupManager.getManager().getGroupByName(group).localeLang;
	}

	/**
	 * Same pattern as put_WizePanel_Locale, replacing the timetable start argument of add.
	 */
	private String putTimetableStartDay(String param, String group) {
		if (group.equals("superGroup")) {
			WpSystemLocator.getLocator().setTimetableStartDay(param);
			WpSystemLocator.getLocator().saveProps();
		} else {
			GroupData gData = GroupManager.getManager().getGroupByName(group);
			GroupManager.getManager().add(gData.name, gData.id, gData.templates, 
					gData.adapters, gData.wizpanels, gData.simpleRooms, gData.historyDuration, param, gData.localeLang);
			groups_put(GroupManager.getManager().toString());
		}
		return "";
	}

	/**
	 * Reads the system-wide start day for "superGroup", otherwise the named group's
	 * timeTableStart.
	 */
	private String getTimetableStartDay(String group) {
		if (group.equals("superGroup")) {
			return WpSystemLocator.getLocator().getTimetableStartDay(); 
		}
		return GroupManager.getManager().getGroupByName(group).timeTableStart;
	}
	
	
	/**
	 * Same pattern again, replacing the history duration argument; next_simple_events reads the
	 * system-wide value as milliseconds.
	 */
	private String putEventHistoryDuration(String param, String group) {
		if (group.equals("superGroup")) {
			WpSystemLocator.getLocator().setEventHistoryDuration(param);
			WpSystemLocator.getLocator().saveProps();
		} else {
			GroupData gData = GroupManager.getManager().getGroupByName(group);
			GroupManager.getManager().add(gData.name, gData.id, gData.templates, 
					gData.adapters, gData.wizpanels, gData.simpleRooms, param, gData.timeTableStart, gData.localeLang);
			groups_put(GroupManager.getManager().toString());
		}
		return "";
	}


	/**
	 * Reads the system-wide duration for "superGroup", otherwise the named group's
	 * historyDuration.
	 */
	private String getEventHistoryDuration(String group) {
		if (group.equals("superGroup")) {
			return WpSystemLocator.getLocator().getEventHistoryDuration();
		}
		return GroupManager.getManager().getGroupByName(group).historyDuration;
	}

	
	/**
	 * Maps language code to display language; locales sharing a code, such as en_US and en_GB,
	 * collapse into one "en" entry, and later ones overwrite earlier ones.
	 */
	private String get_all_java_locales() {
		Map<String, String> langs = new HashMap();

		for (Locale loc : Locale.getAvailableLocales()) {
			if (!loc.getLanguage().equals("") && !loc.getDisplayLanguage().equals("")) {
				langs.put(loc.getLanguage(), loc.getDisplayLanguage());
			}
		}
		
		JSONObject result = new JSONObject();
		try {
			// If put fails, the exception is printed and the object is returned without "locales".
			result.put("locales", langs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result.toString();
	}
}
