/*
 * Static client between the IDE and the WP-Server: nearly every operation builds a ServerRequest,
 * sends it through exec as a PUT to "action/<uid>" on the host and port stored by login, and wraps
 * the answer in a ServerReply. login must run first, because it authenticates and then pulls the
 * license, locale, timetable, display, adapter, rules and font settings, and starts a 5-second
 * polling task and a warnings job. Many getters send a last-seen hash or timestamp so the server
 * can answer "not changed", and in that case callers return null or keep their cached state. A
 * failed request, or a call made while the server is null, sets closing and schedules a one-time
 * emergency shutdown on the SWT display thread.
 */
package de.tordelia.wizepanel.ide.wpserver;

import de.tordelia.wizepanel.core.Schadchen;
import de.tordelia.wizepanel.core.WpDisplayUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.adapters.AdaptersChangeListener;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.core.server.ServerReply;
import de.tordelia.wizepanel.core.server.ServerRequest;
import de.tordelia.wizepanel.core.server.WPServerConstants;
import de.tordelia.wizepanel.core.users.UserManager;
import de.tordelia.wizepanel.core.warnings.WarningList;
import de.tordelia.wizepanel.ide.base.Utils;
import de.tordelia.wizepanel.ide.base.WpIdeActivator;
import de.tordelia.wizepanel.ide.jobs.JobManager;
import de.tordelia.wizepanel.ide.model.DataManager;
import de.tordelia.wizepanel.jms.session.WpSession;
import de.tordelia.wizepanel.templates.TemplateManager;
import de.tordelia.wizepanel.upi.UpiUtils;
import de.tordelia.wizepanel.upi.client.WpUpiClient;
import de.tordelia.wizepanel.upi.client.WpUpiClientRequestStatus;
import de.tordelia.wizepanel.upi.client.WpUpiClientStdRequest;
import de.tordelia.wizepanel.upi.routing.RoutingTable;
import de.tordelia.wizepanel.upi.types.TargetParameters;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and the constructor is private, so the class is used only through its static
 * methods, and its fields are shared between UI callers, the scheduled update thread and the
 * warnings job.
 */
public class WPServer {

	private static final Logger logger = LogManager.getLogger(WPServer.class);

	/**
	 * Template cache refreshed by the polling task; its lastUpdate value is sent as the change
	 * marker for TEMPLATE_LIST.
	 */
	private static final MyTemplateManager tpl_manager = new MyTemplateManager(false);
	/**
	 * These defaults hold only until login overwrites user, server and port; a null _server means
	 * logged out, and exec then refuses every request.
	 */
	public static String _user = "user";
	public static String _server = "127.0.0.1";
	public static int _port = 8182;
	/**
	 * Filled by login from the server's locale list, or from the JVM's locales when that list
	 * cannot be parsed; login only adds entries and does not clear old ones.
	 */
	public static Map<String, String> availiableLanguages = new HashMap<String, String>();
	public static String timetableStartDay;
	public static String eventHistoryDuration;
	public static String locale;

	/**
	 * Random per JVM run; it names this client in the login, logout and action paths, serves as
	 * the lock object for login, logout and the server check in exec, and is sent as the owner of
	 * template and adapter locks.
	 */
	private static final String uid = UUID.randomUUID().toString();

	/**
	 * Holds the hashCode of the last routing table as re-serialised by RoutingTable, not of the
	 * raw reply.
	 */
	private static long routing_last_hash = 0;
	/**
	 * Holds the server-supplied "timestamp" of the last session list rather than a hash.
	 */
	private static long sessions_last_hash = 0;

	/**
	 * Set before any shutdown is scheduled, so later failures, which test it first, do not queue a
	 * second dialog.
	 */
	private static boolean closing = false;

	/**
	 * Holds the hashCode of the last adapter JSON received or saved; saveAdapterManager updates it
	 * so the next poll can treat its own write as unchanged.
	 */
	private static long adapter_manager_hash = 0;
	private static final MemoryAdapterManager adapter_manager = MemoryAdapterManager.getManager();

	private static long groups_hash = 0;

	private static LicenseManager license_manager;

	private static FileManager file_manager = new FileManager();

	private static EventManager event_manager;

	private static SimpleEventsManager simple_events_manager;

	private static final Schadchen schadchen = new Schadchen();

	private static final SimpleEventServer simple_events = new SimpleEventServer();

	/**
	 * Stays null until login receives a non-empty font list.
	 */
	private static String[] fonts = null;

	/**
	 * Sent as the request argument with a marker of 0; getWarningsReset sets it to -1, so the next
	 * poll sends -1 instead of the hash of the last content.
	 */
	private static long warnings_hash = 0;
	private static final WarningList warnings = new WarningList();

	/**
	 * Set by loadGroups when the group list changes; the polling task reads and clears it, and
	 * then fetches adapters, routing and templates without change markers.
	 */
	private static boolean needForceUpdate = false;

	/**
	 * Single-thread scheduler created by login; logout stops it and a new login replaces it.
	 */
	private static ScheduledExecutorService update_timer = null;

	/**
	 * Holds the hashCode of the last rules XML parsed by update_rules_lib.
	 */
	private static long rules_lib_hash = 0;
	/**
	 * The save callback exports the library as XML, wraps it as {"raw": xml} and puts it to the
	 * server; any failure is only logged at debug level, so an unsaved change is not reported to
	 * the caller.
	 */
	private static RulesLibrary rules_lib = new RulesLibrary(new RulesLibrary.SaveInterface() {
		public void save() {
			try {
				JSONObject content = new JSONObject();
				content.put("raw", rules_lib.exportToXML());
				exec(WPServerConstants.RULES_PUT, -1, content.toString());
			} catch (Exception e) {
				logger.debug("Could not save rules.");
			}
		}
	});


	private WPServer() {

	}

	/**
	 * Sends the day count as the argument and last_change as the marker, and returns null when the
	 * server reports nothing changed since that marker.
	 */
	public static ServerReply events(int days, long last_change) throws JSONException {

		ServerReply r = exec(WPServerConstants.NEXT_EVENTS, last_change, String.valueOf(days));

		if (r.notChanged()) {
			return null;
		}

		return r;
	}

	/**
	 * Works like events but against the simple-events list.
	 */
	public static ServerReply simpleEvents(int days, long last_change) throws JSONException {

		ServerReply r = exec(WPServerConstants.NEXT_SIMPLE_EVENTS, last_change, String.valueOf(days));

		if (r.notChanged()) {
			return null;
		}

		return r;
	}

	public static void eventsResend(String eventId) {
		WPServer.exec(WPServerConstants.EVENTS_RESEND, -1, eventId);
	}

	/**
	 * Wraps the id and raw event text into one JSON object and returns true when the reply carries
	 * no error.
	 */
	public static boolean simpleEvents_put_event(String id, String ec) throws JSONException {

		JSONObject content = new JSONObject();
		content.put("id", id);
		content.put("raw", ec);

		ServerReply r = exec(WPServerConstants.SIMPLE_EVENTS_PUT_EVENT, -1, content.toString());
		return !r.isError();

	}

	public static String simpleEvents_get_event(String id) {

		ServerReply r = exec(WPServerConstants.SIMPLE_EVENTS_GET_EVENT, -1, id);
		return r.getContent();

	}

	public static String simpleEvents_get_rooms() {

		ServerReply r = exec(WPServerConstants.SIMPLE_EVENTS_GET_ROOMS, -1, "");
		return r.getContent();

	}

	public static boolean simpleEvents_put_rooms(String rooms) {
		ServerReply r = exec(WPServerConstants.SIMPLE_EVENTS_PUT_ROOMS, -1, rooms);
		return !r.isError();
	}

	public static boolean simpleEvents_del_event(String id) {
		ServerReply r = exec(WPServerConstants.SIMPLE_EVENTS_DEL_EVENT, -1, id);
		return !r.isError();
	}

	/**
	 * forceUpdate sends -1 instead of the stored hash; otherwise the server may answer "not
	 * changed" and null is returned, so callers must handle null as "keep the current table".
	 */
	public static RoutingTable getRouting(boolean forceUpdate) {
		ServerReply r = exec(WPServerConstants.ROUTING, forceUpdate ? -1 : routing_last_hash, "get ALL");

		if (r.notChanged()) {
			return null;
		}

		RoutingTable n = new RoutingTable(r.getContent());
		routing_last_hash = n.toString().hashCode();

		return n;
	}

	public static ServerReply getSessionData(String session_id) {
		return exec(WPServerConstants.SESSION_FIND, -1, session_id);
	}

	/**
	 * Central request path: it checks login state, sends one request, and returns a reply object
	 * in every case, with an error set on failure instead of an exception.
	 */
	private static ServerReply exec(WPServerConstants w, long lastUpdate, String arg) {

		// The null check runs under the same lock that login and logout hold, and those two are
		// where _server is set and cleared.
		synchronized (uid) {
			if (_server == null) {
				if (!closing) {
					closing = true;
					// The shutdown opens a dialog and closes the workbench window, so it must run
					// on the UI thread; asyncExec also lets this call return its error reply at
					// once.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							emergency_shutdown();
						}
					});
				}

				// An error reply rather than an exception lets callers carry on until the shutdown
				// runs.
				ServerReply r = new ServerReply();
				r.setError("Already logged out");
				return r;
			}
		}

		// A new client is built per call, so it always uses the host and port current at this
		// moment.
		WpUpiClient client = new WpUpiClient(_server, _port);

		try {
			ServerRequest req = new ServerRequest(w, lastUpdate, arg);

			logger.debug("REQUEST: {}", req.toLog());

			String ref = req.toString();

			WpUpiClientRequestStatus requestPut = client.requestPut("action/" + uid, ref);
			final String data = requestPut.getData();

			// A non-ok status is turned into an exception so it takes the same path as an I/O
			// failure.
			if (!requestPut.isOk()) {
				throw new Exception(data);
			}

			ServerReply r = new ServerReply(data);

			logger.debug("REPLY: {}", r.toLog(w));

			return r;

		} catch (final Exception e) {

			// Any failure here, including a non-ok reply status, is treated as a lost server and
			// ends the application.
			logger.fatal("WP-Server not running", e);

			if (!closing) {
				closing = true;
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						emergency_shutdown();
					}
				});
			}

			final ServerReply r = new ServerReply();
			r.setError("WP-Server-not-running: " + e.getMessage());
			return r;

		}

	}

	/**
	 * Sends the logout and ignores I/O errors, then stops polling and clears _server; after that,
	 * any exec call schedules the emergency shutdown.
	 */
	public static void logout() {
		synchronized (uid) {
			WpUpiClient client = new WpUpiClient(_server, _port);
			try {
				client.requestPut("logout/" + uid, "");
				logger.info("Logout");
			} catch (IOException e) {
			}

			if (update_timer != null) {
				update_timer.shutdownNow();
				update_timer = null;
			}

			_server = null;
		}
	}

	/**
	 * Authentication happens first, under the lock; only on success are the connection fields set
	 * and the server state loaded in a fixed order, and any exception thrown on the way, JSON
	 * parsing included, leaves login unfinished.
	 */
	public static void login(String server, int port, String u, String pwd) throws Exception {

		synchronized (uid) {

			// Sent as the last path segment of the login request.
			final String upi_version = "1.14";

			WpUpiClient client = new WpUpiClient(server, port);
			WpUpiClientRequestStatus rst;

			try {

				// The user name and password are each hashed with sha1 before they are placed in
				// the request path.
				rst = client.requestPut("login/" + uid + "/" + WpUtils.sha1(u) + "/" + WpUtils.sha1(pwd) + "/" + upi_version,
						"");

				logger.info("Login");

			} catch (IOException e1) {
				e1.printStackTrace();
				throw new Exception("WP-Server is not running!");
			}

			if (!rst.isOk()) {

				throw new Exception(rst.getStatus() + ": " + rst.getData());

			}

		}

		// These are assigned after authentication succeeds, so every exec call below goes to the
		// new server.
		_user = u;
		_server = server;
		_port = port;

		// The first group load usually sets needForceUpdate, which is cleared at once so the first
		// poll does not force a full refresh.
		loadGroups();

		needForceUpdate = false;

		ServerReply rLicense = exec(WPServerConstants.LICENSE, -1, "");
		String license = rLicense.getContent();

		// Without license.txt the server's reply carries the text "null".
		license_manager = new LicenseManager("null".equals(license) ? null : license, false);

		// get wizepanel locale
		ServerReply rWizePanelLocale = exec(WPServerConstants.WIZEPANEL_LOCALE_GET, -1, getCurrentGroup());
		String wizePanelLocale = rWizePanelLocale.getContent();
		locale = wizePanelLocale;

		// override wizepanel locale
		if (wizePanelLocale.length() < 2) { // locale not set!

			wizePanelLocale = Locale.getDefault().getLanguage();

			if (wizePanelLocale.length() > 2) {
				wizePanelLocale = wizePanelLocale.substring(0, 2);
			}

		}

		// set WpSystemLocale to preferred wizePanelLocale
		WpSystemLocator locator = WpSystemLocator.getLocator();
		locator.setDateTimeLocale(wizePanelLocale);

		// get all possible wizepanel locales
		ServerReply rWizePanelLocales = exec(WPServerConstants.WIZEPANEL_LOCALE_GET_ALL, -1, "");
		String wizePanelLanguages = rWizePanelLocales.getContent();

		try {
			// Expects a reply of the form {"locales": {code: display name}}.
			JSONObject langs = new JSONObject(wizePanelLanguages).getJSONObject("locales");
			for (String key : JSONObject.getNames(langs)) {
				availiableLanguages.put(key, langs.getString(key));
			}
		} catch (JSONException e) {
			// fall back to the locales available in the JVM
			Locale[] languages = Locale.getAvailableLocales();
			for (Locale loc : languages) {
				availiableLanguages.put(loc.getLanguage(), loc.getDisplayLanguage());
			}
		}

		// get start day of timetable
		ServerReply rStartDay = exec(WPServerConstants.TIMETABLE_START_DAY_GET, -1, getCurrentGroup());
		timetableStartDay = rStartDay.getContent();

		// get eventhistory duration
		ServerReply rEventHistoryDuration = exec(WPServerConstants.EVENT_HISTORY_DURATION_GET, -1, getCurrentGroup());
		eventHistoryDuration = rEventHistoryDuration.getContent();

		event_manager = new EventManager();
		simple_events_manager = new SimpleEventsManager();

		{

			// The reply carries the display configuration XML under "raw"; if it cannot be read, a
			// warning is logged and the display configuration is left untouched.
			ServerReply displays = exec(WPServerConstants.DISPLAYS, -1, "");
			String xml = null;

			try {
				xml = new JSONObject(displays.getContent()).getString("raw");

			} catch (JSONException e) {
				logger.warn("Could not read displays configuration.", e);
			}

			if (xml != null) {
				WpDisplayUtils.read_config_file_stream(xml);
			}

		}

		update_adapter_manager(false);

		{

			// ADAPTERS

			ServerReply lsc = exec(WPServerConstants.SCHADCHEN_GET, -1, "");

			// The stored target mapping is parsed against the adapters just loaded, so
			// update_adapter_manager must run before this.
			if (!lsc.notChanged()) {
				schadchen.fromString(lsc.getContent(), adapter_manager.accessAllAdapters());
			}

			// Whenever the adapter set changes, the current mapping is re-parsed against the new
			// adapters.
			adapter_manager.addChangeListener(new AdaptersChangeListener() {
				@Override
				public void changed() {
					schadchen.fromString(schadchen.toString(), adapter_manager.accessAllAdapters());
				}
			});

		}

		update_rules_lib();
		simple_events.rooms();

		// warnungen thread

		JobManager.getManager().add("S-Warnings", 10, new TimerTask() {
			@Override
			public void run() {
				ServerReply w = exec(WPServerConstants.WARNINGS, 0, String.valueOf(warnings_hash));

				if (!w.notChanged()) {
					String w_s = w.getContent();
					if (!w_s.isEmpty()) {
						warnings_hash = w_s.hashCode();
						try {
							warnings.fromJSON(w_s);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		{

			// fonts

			ServerReply svrFonts = exec(WPServerConstants.TEMPLATE_FONTLIST, -1, "");
			// An empty array leaves fonts null, so callers of fonts() must handle null.
			JSONArray a = new JSONArray(svrFonts.getContent());

			if (a.length() != 0) {

				fonts = new String[a.length()];

				for (int i = 0; i < a.length(); i++) {
					fonts[i] = a.getString(i);
				}

			}

		}

		// Each run refreshes groups, the current group, adapters, routing, target mapping and
		// templates, in that order, unless haltUpdates has set skip.
		Runnable task = new Runnable() {
			@Override
			public void run() {

				if (skip) {
					return;
				}

				WPServer.loadGroups();
				// Called for its side effect: it closes the application if the assigned group has
				// changed.
				WPServer.getCurrentGroup();

				// The flag is read and cleared after loadGroups, so a group change found in this
				// same run is applied at once.
				boolean forceUpdate = needForceUpdate;
				needForceUpdate = false;

				update_adapter_manager(forceUpdate);

				DataManager dm = DataManager.getManager();
				dm.reload(getRouting(forceUpdate));

				// targets
				ServerReply lsc = WPServer.exec(WPServerConstants.SCHADCHEN_GET, -1, "");
				WPServer.schadchen.fromString(lsc.getContent(), adapter_manager.accessAllAdapters());

				// templates
				ServerReply tpls = WPServer.exec(WPServerConstants.TEMPLATE_LIST,
						forceUpdate ? 0 : WPServer.tpl_manager.lastUpdate(), "");

				if (!tpls.notChanged() && !tpls.getContent().isEmpty()) {

					JSONObject tpl_obj;

					try {
						tpl_obj = new JSONObject(tpls.getContent());
						JSONObject tpl_list = tpl_obj.getJSONObject("templates");
						WPServer.tpl_manager.fromJSON(tpl_list);
						WPServer.tpl_manager.setLastUpdate(tpl_obj.getLong("last_update"));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		};

		// An earlier timer is stopped first, so repeated logins do not leave two pollers; the new
		// one runs at once and then every 5 seconds.
		if (update_timer != null) {
			update_timer.shutdownNow();
		}
		update_timer = Executors.newScheduledThreadPool(1);
		update_timer.scheduleAtFixedRate(task, 0, 5, TimeUnit.SECONDS);

		WpIdeActivator.getDefault().getPreferenceStore().setDefault("dont_run", false);

	}

	// routing

	public static void setRouting(RoutingTable r) {
		// Sends the whole table after a "put " prefix, with a marker of 0.
		exec(WPServerConstants.ROUTING, 0, "put " + r.toString());
	}

	/**
	 * Renames the target in the rules library and in the target mapping, saves the mapping, and
	 * only then tells the server the new name for the given id.
	 */
	public static void setTargetName(String gid, String oldName, String newName) {

		rules_lib.changeField("TARGET_NAME", oldName, newName);
		schadchen.renameTarget(oldName, newName);
		saveSchadchen();

		exec(WPServerConstants.TARGET_NAME, -1, gid + " " + newName);

	}

	public static void setRouterName(String rid, String newName) {

		exec(WPServerConstants.ROUTER_NAME, -1, rid + " " + newName);

	}

	public static void setTargetRotation(String target, int degree) {

		exec(WPServerConstants.TARGET_ROTATION, -1, target + " " + degree);

	}

	/**
	 * The comment is wrapped in a JSON object after the target id, so a comment that holds spaces
	 * travels as one JSON value; if put fails, an empty object is sent.
	 */
	public static void setTargetComment(String target, String comment) {

		JSONObject o = new JSONObject();

		try {
			o.put("raw", comment);
		} catch (JSONException e) {
		}

		exec(WPServerConstants.TARGET_COMMENT, -1, target + " " + o.toString());

	}

	public static void dispatcher_timezone(String router_id, String tz_id) {

		exec(WPServerConstants.ROUTER_TIMEZONE, -1, router_id + " " + tz_id);

	}

	public static ServerReply dispatcher_ping(String ip, int port) {

		return exec(WPServerConstants.ROUTER_PING, -1, ip + " " + port);

	}

	public static ServerReply dispatcher_ident(String router_id, int mode) {

		return exec(WPServerConstants.ROUTER_IDENT, -1, router_id + " " + mode);

	}

	public static ServerReply dispatcher_add(String ip, int port) {

		return exec(WPServerConstants.ROUTER_ADD, -1, ip + " " + port);

	}

	/**
	 * Returns null when the list is unchanged or the reply is not valid JSON, an empty list when
	 * there are no jobs, and otherwise one session per entry; the reply's timestamp becomes the
	 * next marker.
	 */
	public static List<WpSession> sessions_get() {

		ServerReply sessions = exec(WPServerConstants.SESSIONS_LIST, sessions_last_hash, "");

		if (sessions.notChanged()) {
			return null;
		}

		try {

			JSONObject sjobs = new JSONObject(sessions.getContent());
			sessions_last_hash = sjobs.getLong("timestamp");
			JSONArray a = sjobs.getJSONArray("jobs");

			List<WpSession> r = new LinkedList<WpSession>();

			if (a.length() == 0) {
				return r;
			}

			for (int i = 0; i < a.length(); i++) {
				WpSession js = new WpSession(a.getString(i));
				r.add(js);
			}

			return r;

		} catch (JSONException ex) {
			logger.debug(sessions, ex);
		}

		return null;

	}

	public static String upi_version() {

		ServerReply info = exec(WPServerConstants.UPI_VERSION, -1, "");

		return info.getContent();

	}

	public static String transaction(String id) {

		ServerReply a = exec(WPServerConstants.UPI_TRANSACTION, -1, id);

		if (a.isError()) {
			return null;
		}

		return a.getContent();

	}

	public static ServerReply getTransaction(String id) {
		return exec(WPServerConstants.UPI_TRANSACTION, -1, id);
	}

	public static String cancelTransaction(String id) {

		ServerReply a = exec(WPServerConstants.UPI_TRANSACTION_CANCEL, -1, id);
		return a.getContent();

	}

	public static RoutingTable upi_dynamic_routing() {

		ServerReply a = exec(WPServerConstants.UPI_DYNROUTING, -1, "");
		return new RoutingTable(a.getContent());

	}

	public static void sendToCommandQueue(WpSession session) {
		exec(WPServerConstants.SESSIONS_ADD, -1, session.toString());
	}

	public static TemplateManager getTemplateManager() {
		return tpl_manager;
	}

	public static MemoryAdapterManager adapterManager() {
		return adapter_manager;
	}

	/**
	 * The hash is stored before the put, so the next poll sees the echo of this save as unchanged;
	 * a JSON error drops the save silently.
	 */
	public static void saveAdapterManager() {

		try {
			String s = adapter_manager.toJSON().toString();
			adapter_manager_hash = s.hashCode();
			exec(WPServerConstants.ADAPTERS_PUT, -1, s);
		} catch (JSONException e) {
		}

	}

	/**
	 * A server error becomes an exception carrying the reply content; on success only the first
	 * element of the returned array is used.
	 */
	public static String adapter_test(JSONObject o) throws Exception {

		ServerReply r = exec(WPServerConstants.ADAPTERS_TEST, -1, o.toString());

		if (r.isError()) {
			throw new Exception(r.getContent());
		}

		JSONArray a = new JSONArray(r.getContent());
		return a.getString(0);

	}

	public static void adapter_rename(String oldName, String newName) {
		exec(WPServerConstants.ADAPTERS_RENAME, -1, oldName + " " + newName);
	}

	/**
	 * Checked at the start of each polling run; while it is true the whole run is skipped.
	 */
	static boolean skip = false;

	public static void haltUpdates() {
		skip = true;
	}

	public static void resumeUpdates() {
		skip = false;
	}

	/**
	 * Downloads the template as base64, writes it to a ".zip" temp file that is deleted when the
	 * JVM exits, and registers it with the file manager; it returns null on a server error or a
	 * write failure.
	 */
	public static File template_get(String tpl) {

		file_manager.getTemplate(tpl);

		ServerReply s = exec(WPServerConstants.TEMPLATE_GET, -1, tpl);

		if (s.isError()) {
			return null;
		}

		try {

			File tmp = File.createTempFile("tpl_", ".zip");
			tmp.deleteOnExit();

			String b64 = s.getContent();
			UpiUtils.base642file(b64, tmp.getAbsolutePath());

			file_manager.setTemplate(tpl, tmp);

			return tmp;

		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * A null file sends only the name; a server error is thrown with the reply content, while a
	 * JSON error is only logged.
	 */
	public static void template_put(String tpl, String file) throws Exception {

		if (file != null) {
			file_manager.setTemplate(tpl, new File(file));
		}

		try {

			JSONObject o = new JSONObject();
			o.put("name", tpl);

			if (file != null) {
				o.put("data", UpiUtils.file2base64(file));
			}

			ServerReply r = exec(WPServerConstants.TEMPLATE_PUT, -1, o.toString());

			if (r.isError()) {
				throw new Exception(r.getContent());
			}

		} catch (JSONException e) {
			logger.debug(WPServerConstants.TEMPLATE_PUT, e);
		}

	}

	public static void template_rename(String oldName, String newName) {
		try {

			JSONObject o = new JSONObject();
			o.put("from", oldName);
			o.put("to", newName);

			exec(WPServerConstants.TEMPLATE_RENAME, -1, o.toString());

		} catch (JSONException e) {
		}
	}

	/**
	 * The data travel as base64, and the reply content, returned as is, holds whatever the server
	 * answers.
	 */
	public static String resource_put(byte[] data) {
		ServerReply s = exec(WPServerConstants.RESOURCE_PUT, -1, UpiUtils.data2base64(data));
		return s.getContent();
	}

	/**
	 * The file manager's cache is checked first, so a resource is downloaded at most once while it
	 * stays cached.
	 */
	public static File resource_get(String name) {

		File cache = file_manager.getResource(name);
		if (cache != null) {
			return cache;
		}

		ServerReply s = exec(WPServerConstants.RESOURCE_GET, -1, name);

		if (s.isError()) {
			return null;
		}

		try {

			File tmp = File.createTempFile("res_", name);
			tmp.deleteOnExit();

			String b64 = s.getContent();
			UpiUtils.base642file(b64, tmp.getAbsolutePath());

			file_manager.setResource(name, tmp);

			return tmp;

		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * The cached image's hash is sent as the marker; "not changed" returns the cached file, and
	 * otherwise the reply's "content" is decoded to a temp file and its "mtime" is stored with it.
	 */
	public static File targetLastImage(String target) {

		ServerReply s = exec(WPServerConstants.TARGET_LAST_IMAGE, file_manager.getLastImageHash(target), target);

		if (s.isError()) {
			return null;
		}

		if (s.notChanged()) {
			return file_manager.getLastImage(target);
		}

		try {

			JSONObject o = new JSONObject(s.getContent());

			File tmp = File.createTempFile("target_", target);
			tmp.deleteOnExit();

			UpiUtils.base642file(o.getString("content"), tmp.getAbsolutePath());

			file_manager.setLastImage(target, tmp, o.getLong("mtime"));

			return tmp;

		} catch (Exception e) {
			return null;
		}

	}

	public static LicenseManager getLicenseManager() {
		return license_manager;
	}

	public static RulesLibrary getRulesLibrary() {
		return rules_lib;
	}

	public static RulesLibrary updateAndGetRules() {
		update_rules_lib();
		return rules_lib;
	}

	public static EventManager getEventManager() {
		return event_manager;
	}

	public static SimpleEventsManager getSimpleEventsManager() {
		return simple_events_manager;
	}

	public static Schadchen getSchadchen() {
		return schadchen;
	}

	public static List<Schadchen.AdapterPart> getSchadchenConfig(String target_name) {
		return schadchen.getConfig(target_name);
	}

	public static void setSchadchenConfig(String target_name, List<Schadchen.AdapterPart> l) {
		schadchen.setConfig(target_name, l);
		WPServer.exec(WPServerConstants.SCHADCHEN_PUT, -1, schadchen.toString());
	}

	public static void saveSchadchen() {
		WPServer.exec(WPServerConstants.SCHADCHEN_PUT, -1, schadchen.toString());
	}

	public static String[] fonts() {
		return fonts;
	}

	/**
	 * Exits with code 1 after the dialog and window close, or with code 2 if any step throws
	 * first.
	 */
	private static void emergency_shutdown() {

		try {

			Utils.shutdown();

			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Closing application",
					"Lost connection to the WP-Server.\n\nClosing application!");

			PlatformUI.getWorkbench().getActiveWorkbenchWindow().close();

		} catch (Exception ex) {
			logger.fatal("Oops", ex);
			System.exit(2);
		}

		System.exit(1);

	}

	/**
	 * forceUpdate sends 0 instead of the stored hash, so the full adapter configuration comes back
	 * and is passed on with the force flag.
	 */
	private static void update_adapter_manager(boolean forceUpdate) {

		ServerReply adapters = WPServer.exec(WPServerConstants.ADAPTERS_GET, forceUpdate ? 0 : adapter_manager_hash, "");

		if (adapters.notChanged()) {
			return;
		}

		String a = adapters.getContent();
		adapter_manager.setConfig(a, forceUpdate);
		adapter_manager_hash = a.hashCode();

	}

	/**
	 * A reply without a readable "raw" field leaves both the library and its hash unchanged, so
	 * the next call asks again.
	 */
	private static void update_rules_lib() {

		ServerReply k = exec(WPServerConstants.RULES_GET, rules_lib_hash, "");

		if (k.notChanged()) {
			return;
		}

		String lib = null;

		try {
			lib = new JSONObject(k.getContent()).getString("raw");
		} catch (JSONException e) {
			return;
		}

		rules_lib.parse_xml_stream(lib);
		rules_lib_hash = lib.hashCode();

	}

	// user manager
	public static void saveUsers() {
		WPServer.exec(WPServerConstants.USERS_PUT, -1, UserManager.getManager().toString());
	}

	/**
	 * An unchanged or failed reply leaves the user manager as it is.
	 */
	public static void loadUsers() {

		ServerReply users = WPServer.exec(WPServerConstants.USERS_GET, -1, "");

		if (users.notChanged() || users.isError()) {
			return;
		}

		UserManager.getManager().fromString(users.getContent());

	}

	// group manager
	public static void saveGroups() {
		WPServer.exec(WPServerConstants.GROUPS_PUT, -1, GroupManager.getManager().toString());
	}

	/**
	 * The hash of the new content is stored and needForceUpdate is set, so the next polling run
	 * reloads everything without markers.
	 */
	public static void loadGroups() {

		ServerReply groups = WPServer.exec(WPServerConstants.GROUPS_GET, groups_hash, "");

		if (groups.notChanged()) {
			return;
		}

		String groupsStr = groups.getContent();

		groups_hash = groupsStr.hashCode();

		GroupManager.getManager().fromString(groupsStr);

		needForceUpdate = true;

	}

	/**
	 * Sends no marker and changes neither the hash nor needForceUpdate.
	 */
	public static void forceLoadGroups() {
		ServerReply groups = WPServer.exec(WPServerConstants.GROUPS_GET, -1, "");
		GroupManager.getManager().fromString(groups.getContent());
	}

	public static String getCurrentMainGroup() {
		ServerReply mainGroups = WPServer.exec(WPServerConstants.CURRENT_MAIN_GROUP_GET, -1, WPServer.uid);
		return mainGroups.getContent();
	}

	/**
	 * Holds "none" until the first getCurrentGroup call.
	 */
	public static String oldGp = "none";

	/**
	 * Example: the first reply "A" sets oldGp to "A"; a later reply "B" schedules a shutdown with
	 * a restart notice and sets oldGp to "B".
	 */
	public static String getCurrentGroup() {
		ServerReply group = WPServer.exec(WPServerConstants.CURRENT_GROUP_GET, -1, WPServer.uid);
		String gp = group.getContent();

		if (!oldGp.equals(gp) && !oldGp.equals("none") && !closing) {
			closing = true;
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {

					try {

						Utils.shutdown();

						MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								"Closing application",
								"Your assigned group was changed! Please restart the application.");

						PlatformUI.getWorkbench().getActiveWorkbenchWindow().close();

					} catch (Exception ex) {
						logger.fatal("Oops", ex);
						System.exit(2);
					}

					System.exit(1);

				}
			});

		}
		oldGp = gp;

		return gp;
	}

	public static SimpleEventServer getSimpleEvents() {
		return simple_events;
	}

	public static WarningList getWarnings() {
		return warnings;
	}

	public static void getWarningsReset() {
		warnings_hash = -1;
	}

	/**
	 * This bypasses exec, so a failure throws IOException instead of starting the emergency
	 * shutdown.
	 */
	public static void updateRouterJobs(String routerId) throws IOException {
		WpUpiClient client = new WpUpiClient(_server, _port);
		client.requestGet("router/" + routerId + "/updatejobs", null);
	}

	public static void updateRouterStats(String routerId) throws IOException {
		WpUpiClient client = new WpUpiClient(_server, _port);
		client.requestGet("router/" + routerId + "/updatestats", null);
	}

	public static void restartRouter(String routerId) throws IOException {
		WpUpiClient client = new WpUpiClient(_server, _port);
		client.requestGet("router/" + routerId + "/restart", null);
	}

	public static String dbStats() throws IOException {
		WpUpiClient client = new WpUpiClient(_server, _port);
		WpUpiClientRequestStatus result = client.requestGet("system/db/stats", null);
		return result.getData();
	}

	/**
	 * Returns null on any failure, whether in the request or in parsing the JSON.
	 */
	public static TargetParameters targetParams(String target_id) {
		WpUpiClientStdRequest s = new WpUpiClientStdRequest(_server, _port).requestGetTargetParams(target_id);

		try {
			WpUpiClientRequestStatus result = s.exec();
			return new TargetParameters(new JSONObject(result.getData()));
		} catch (Exception e) {
			return null;
		}
	}

	// server

	public static void saveWizePanelLocale(String locale) {
		saveWizePanelLocale(locale, getCurrentMainGroup());
	}

	/**
	 * Saves the locale as "locale/group"; when that group is the current one, the locale is read
	 * back from the server and applied to the date-time locator.
	 */
	public static void saveWizePanelLocale(String locale, String group) {
		WPServer.exec(WPServerConstants.WIZEPANEL_LOCALE_PUT, -1, locale + "/" + group);

		// check if current group
		if (group.equals(getCurrentGroup())) {
			ServerReply rWizePanelLocale = exec(WPServerConstants.WIZEPANEL_LOCALE_GET, -1, group);
			String wizePanelLocale = rWizePanelLocale.getContent();

			WpSystemLocator locator = WpSystemLocator.getLocator();
			locator.setDateTimeLocale(wizePanelLocale);
		}
	}

	public static String getWizepanelLocaleforGroup(String startGroup) {
		ServerReply rWizePanelLocale = exec(WPServerConstants.WIZEPANEL_LOCALE_GET, -1, startGroup);
		return rWizePanelLocale.getContent();
	}

	/**
	 * The local value is set before the put, so it changes even if the save fails.
	 */
	public static void saveTimetableStartDay(String startDay) {
		WPServer.timetableStartDay = startDay;
		WPServer.exec(WPServerConstants.TIMETABLE_START_DAY_PUT, -1,
				WPServer.timetableStartDay + "/" + WPServer.getCurrentMainGroup());
	}

	public static String getStartDayForGroup(String group) {
		ServerReply rstartDay = exec(WPServerConstants.TIMETABLE_START_DAY_GET, -1, group);
		return rstartDay.getContent();
	}

	public static String getEventHistoryDurationForGroup(String group) {
		ServerReply rEventHistoryDuration = exec(WPServerConstants.EVENT_HISTORY_DURATION_GET, -1, group);
		return rEventHistoryDuration.getContent();
	}

	/**
	 * Like saveTimetableStartDay, this sets the local value first and then stores it for the
	 * current main group.
	 */
	public static void saveEventHistoryDuration(String eventHistoryDuration) {
		WPServer.eventHistoryDuration = eventHistoryDuration;
		WPServer.exec(WPServerConstants.EVENT_HISTORY_DURATION_PUT, -1,
				WPServer.eventHistoryDuration + "/" + WPServer.getCurrentMainGroup());
	}

	/**
	 * Only the String hashCode of the name is sent; for example, "ab" goes as 3105.
	 */
	public static String getLatesetTempEditor(String name) {
		return WPServer.exec(WPServerConstants.GET_LATEST_TEMPM, -1, String.valueOf(name.hashCode())).getContent();
	}

	public static String setLatesetTempEditor(String name) {
		return WPServer.exec(WPServerConstants.SET_LATEST_TEMPM, -1, String.valueOf(name.hashCode())).getContent();
	}

	public static String getLatesetAdapEditor(String name) {
		return WPServer.exec(WPServerConstants.GET_LATEST_ADAPM, -1, String.valueOf(name.hashCode())).getContent();
	}

	public static String setLatesetAdapEditor(String name) {
		return WPServer.exec(WPServerConstants.SET_LATEST_ADAPM, -1, String.valueOf(name.hashCode())).getContent();
	}

	/**
	 * Lock requests send the name's hashCode and this client's uid, separated by "/".
	 */
	public static void forceSetLockForTemplate(String name) {
		WPServer.exec(WPServerConstants.FORCE_SET_TEMP_LOCK, -1, name.hashCode() + "/" + WPServer.uid);

	}

	public static void setLockForTemplate(String name) {
		WPServer.exec(WPServerConstants.SET_TEMP_LOCK, -1, name.hashCode() + "/" + WPServer.uid);
	}

	public static boolean liftLockForTemplate(String name) {
		// Returns true only when the reply content is exactly "true".
		return WPServer.exec(WPServerConstants.LIFT_TEMP_LOCK, -1, name.hashCode() + "/" + WPServer.uid).getContent().equals("true");
	}

	public static boolean getLockForTemplate(String name) {
		return WPServer.exec(WPServerConstants.GET_TEMP_LOCK, -1, name.hashCode() + "/" + WPServer.uid).getContent().equals("true");
	}

	public static void setLockForAdapter(String name) {
		WPServer.exec(WPServerConstants.SET_ADAP_LOCK, -1, name.hashCode() + "/" + WPServer.uid);
	}

	public static boolean liftLockForAdapter(String name) {
		return WPServer.exec(WPServerConstants.LIFT_ADAP_LOCK, -1, name.hashCode() + "/" + WPServer.uid).getContent().equals("true");
	}
}
