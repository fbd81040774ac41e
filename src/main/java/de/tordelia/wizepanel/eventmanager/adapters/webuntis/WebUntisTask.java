/*
 * Polls a WebUntis JSON-RPC server for the timetables of configured rooms and turns each lesson
 * into an iCalendar event for the adapter. The constructor works out the history window and builds
 * the server URL with the school as a query parameter. It then logs in, maps configured room names
 * to server room ids and logs out again. Each singleRun logs in anew and fetches the school years,
 * clipped to the window from now minus historyDuration up to the configured range date. It
 * requests the timetable per room and clipped year, converts the lessons and hands the combined
 * list on before logging out. Every request after login carries the session id as a JSESSIONID
 * cookie, so login must come first; request and parse failures are reported through
 * addAdapterError, not thrown.
 */
package de.tordelia.wizepanel.eventmanager.adapters.webuntis;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.WebUntisAdapter;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.cache.DeleteEventException;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEventException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class collects the WebUntis timetable events of the configured rooms,
 * starting 'historyDuration' in the past up to the configured range
 */

public class WebUntisTask extends AdapterJob {
    /**
     * Configuration cast from the constructor argument; set to null when setup stops because there
     * are no targets or login fails.
     */
    WebUntisAdapter m_cfg;
    /**
     * Server endpoint with the URL-encoded school appended as the "school" query parameter; every
     * JSON-RPC request in this class posts to it.
     */
    private String serverURL;
    /**
     * Minutes before lesson start at which a display alarm fires; zero or less adds no alarm to
     * the events.
     */
    private int alarm;
    /**
     * Zone in which the server's lesson dates and times are read, and in which the query start and
     * end days are formatted.
     */
    private TimeZone timezone;
    /**
     * Decimal string of milliseconds subtracted from the current time to get the first day
     * queried; kept as a string and parsed with Long.valueOf where used.
     */
    private String historyDuration;
    /**
     * Configured room name mapped to the server's numeric room id, filled once by checkRooms; only
     * names found on the server appear, and each name becomes the location and target station path
     * of its events.
     */
    Map<String, Integer> roomIdMap;
    /**
     * Session id from the last successful login, sent as the JSESSIONID cookie; cleared at the
     * start of each login.
     */
    private String sessionId;

    // webuntis related
    static final String WebUntisDateTimeFormat = "yyyyMMddHHmm";
    /**
     * Consecutive timetable fetch failures across runs; any successful fetch resets it to 0, and
     * singleRun compares it with maxErrorCounter.
     */
    int errorCounter;
    static final int maxErrorCounter = 3; // maximum number of consecutive
                                          // errors till all events are cleared
    // because it seems that there is a server error

    public WebUntisTask(Logger logger, AbstractAdapterConfiguration config,
            EventScheduler scheduler) {
        super(logger, config, scheduler);
        m_cfg = (WebUntisAdapter) config;
        alarm = m_cfg.alarm();
        timezone = TimeZoneRegistryFactory.getInstance().createRegistry()
                .getTimeZone(m_cfg.timezone());
        List<String> targets = m_cfg.targets(); // get the roomlist from config
        roomIdMap = new HashMap<String, Integer>();

        // Starting at "0" lets the loop keep the largest historyDuration among groups that list
        // this adapter by name; e.g. groups with "3600000" and "86400000" give "86400000". Values
        // must be decimal strings, or Long.valueOf throws NumberFormatException out of the
        // constructor.
        historyDuration = "0";
        for (GroupData group : GroupManager.getManager().getGroups()) { // iterate
                                                                        // all
                                                                        // groups
            if (group.adapters.contains(config.getName())) {

                if (Long.valueOf(group.historyDuration) > Long
                        .valueOf(historyDuration)) {
                    historyDuration = group.historyDuration;
                }
            }
        }

        // history duration defaults to value of main eventHistoryDuration entry
        if (historyDuration.equals("0")) {
            // The system-wide event history duration applies only when no matching group gives a
            // positive value; a group value of "0" counts as unset.
            historyDuration = WpSystemLocator.getLocator()
                    .getEventHistoryDuration();
        }

        try {
            // URLEncoder escapes spaces and reserved characters so the school name can sit in the
            // query string; the catch below handles the checked encoding exception.
            serverURL = m_cfg.server() + "?school="
                    + URLEncoder.encode(m_cfg.school(), "UTF-8");

            // Login is attempted only when targets exist, because of short-circuit evaluation.
            // With no targets or a failed login the job is stopped, m_cfg is cleared and roomIdMap
            // stays empty.
            if (targets == null || targets.size() == 0 || !login()) {
                m_cfg = null;
                stop();
            } else {
                logger.info("Installing new " + m_cfg.getDescription() + "["
                        + m_cfg.getName() + "] : Rooms: " + targets);
                // Room ids are resolved while the session from login is open; logout follows at
                // once because each singleRun opens its own session.
                checkRooms(targets);
                logout();
                logger.info("Install done for " + m_cfg.getDescription() + "["
                        + m_cfg.getName() + "] : Rooms set up: "
                        + roomIdMap.size());
            }
        } catch (UnsupportedEncodingException e) {
            // Only the error is reported here: neither login nor stop runs on this path, and
            // roomIdMap stays empty.
            addAdapterError(MessageFormat.format(
                    "Encoding of school failed. Check for typos ({0})",
                    e.getMessage()));
        }
    }

    /**
     * Sends a JSON-RPC 2.0 authenticate call with the configured user and password and stores
     * result.sessionId. Returns true only for an HTTP 200 response without an "error" member.
     * Every other outcome builds one message, reports it through addAdapterError and returns false
     * with sessionId left empty.
     */
    private boolean login() {
        CloseableHttpResponse response = null;
        // Cleared first so a failed attempt never leaves an earlier session id for later requests.
        sessionId = "";
        String msg = null;
        String packet = "";

        try {
            JSONObject params = new JSONObject();
            params.put("user", m_cfg.user());
            params.put("password", m_cfg.password());
            params.put("client", "ExampleCorp_PanelServer");

            JSONObject auth = new JSONObject();
            // Each request gets a random non-negative id; the id in the response is not checked
            // against it.
            auth.put("id", Integer.toString((new Random())
                    .nextInt(Integer.MAX_VALUE)));
            auth.put("method", "authenticate");
            auth.put("params", params);
            auth.put("jsonrpc", "2.0");
            packet = auth.toString();

        } catch (JSONException e) {
            MessageFormat.format("Error while build authentication packet: {0}",
                    e.getMessage());
        }

        // try-with-resources closes the client and its connections on every path, including the
        // early return true.
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpPost httppost = new HttpPost(serverURL);
            StringEntity entity = new StringEntity(packet, "UTF-8");
            entity.setContentType("application/json");
            httppost.setEntity(entity);

            response = httpclient.execute(httppost);
            int code = response.getStatusLine().getStatusCode();

            // On a non-200 status the response body text becomes part of the reported message.
            if (code != HttpStatus.SC_OK) {
                msg = String.format(
                        "Connection returned HTTP code: %s with message: %s",
                        code, EntityUtils.toString(response.getEntity(),
                                "UTF-8"));
            } else {

                String resultString = null;
                try {
                    resultString = EntityUtils.toString(response.getEntity(),
                            "UTF-8");
                    JSONObject result = new JSONObject(resultString);
                    // JSON-RPC reports failure with an "error" member even under HTTP 200, so its
                    // presence decides success; the server's "message" is used when it has one.
                    if (!result.has("error")) {
                        sessionId = result.getJSONObject("result").getString(
                                "sessionId");
                        return true;
                    } else {
                        JSONObject error = result.getJSONObject("error");
                        if (error.has("message")) {
                            msg = MessageFormat.format(
                                    "Error while parsing authentication response: {0}",
                                    error.getString("message"));
                        } else {
                            msg = MessageFormat
                                    .format("Error while parsing authentication response: {0}",
                                            "NULL - no error message returned by server");
                        }
                    }
                } catch (JSONException | IOException e) {
                    msg = MessageFormat.format(
                            "Error while parsing authentication response: {0}",
                            e.getMessage());
                }

            }

        } catch (IOException e) {
            msg = MessageFormat.format("Error during authentication: {0}", e.getMessage());
        }
        if (msg != null) {

            addAdapterError(msg);
        }
        return false;
    }

    /**
     * Ends the server session by posting a logout call with the current session cookie. A build,
     * transport or non-200 result is reported once through addAdapterError; nothing is returned,
     * so callers carry on either way.
     */
    private void logout() {
        String msg = null;
        CloseableHttpResponse response = null;
        // Created outside try-with-resources, so the explicit close below releases it; a failing
        // close is ignored.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        try {
            JSONObject logout = new JSONObject();
            logout.put("id", Integer.toString((new Random())
                    .nextInt(Integer.MAX_VALUE)));
            logout.put("method", "logout");
            logout.put("params", "{}");
            logout.put("jsonrpc", "2.0");

            HttpPost httppost = new HttpPost(serverURL);
            StringEntity entity = new StringEntity(logout.toString(), "UTF-8");
            entity.setContentType("application/json");
            httppost.setEntity(entity);
            httppost.setHeader("Cookie", "JSESSIONID=" + sessionId);

            response = httpclient.execute(httppost);

        } catch (JSONException | IOException e) {
            msg = MessageFormat.format("Error while building logout packet: {0}", e.getMessage());
        }
        // response stays null when building or executing the request failed; msg then already
        // holds that error and only the status check is skipped.
        if (response != null) {
            int code = response.getStatusLine().getStatusCode();

            if (code != HttpStatus.SC_OK) {
                try {
                    msg = String.format(
                            "Connection returned HTTP code: %s with message: %s",
                            code, EntityUtils.toString(response.getEntity(),
                                    "UTF-8"));
                } catch (ParseException | IOException e) {
                    msg = MessageFormat.format("Error during logout: {0}", e.getMessage());
                }
            }
        }

        try {
            httpclient.close();
        } catch (IOException e) {
            // the connections are dropped together with the client
        }

        if (msg != null) {
            addAdapterError(msg);
        }
    }

    /**
     * Fetches all rooms with getRooms and indexes them by name. Each configured name found there
     * is added to roomIdMap with its id. Unknown names are reported one by one without stopping
     * the others; a request or parse failure is reported and leaves roomIdMap unchanged.
     */
    private void checkRooms(List<String> roomList) {
        CloseableHttpResponse response = null;
        String msg = null;
        String packet = "";
        Map<String, Integer> roomIdList = new HashMap<>();

        // Request the list of rooms
        try {
            JSONObject params = new JSONObject();

            JSONObject getrooms = new JSONObject();
            getrooms.put("id", Integer.toString((new Random())
                    .nextInt(Integer.MAX_VALUE)));
            getrooms.put("method", "getRooms");
            getrooms.put("params", params);
            getrooms.put("jsonrpc", "2.0");
            packet = getrooms.toString();

        } catch (JSONException e) {
            msg = MessageFormat.format("Error while build getRooms packet: {0}",
                    e.getMessage());
        }

        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpPost httppost = new HttpPost(serverURL);
            StringEntity entity = new StringEntity(packet, "UTF-8");
            entity.setContentType("application/json");
            httppost.setEntity(entity);
            httppost.setHeader("Cookie", "JSESSIONID=" + sessionId);

            response = httpclient.execute(httppost);
            int code = response.getStatusLine().getStatusCode();

            if (code != HttpStatus.SC_OK) {
                msg = String.format(
                        "Connection returned HTTP code: %s with message: %s",
                        code, EntityUtils.toString(response.getEntity(),
                                "UTF-8"));
            } else {

                String resultString = null;
                try {
                    resultString = EntityUtils.toString(response.getEntity(),
                            "UTF-8");
                    JSONObject result = new JSONObject(resultString);
                    JSONArray rooms = result.getJSONArray("result");
                    for (int count = 0; count < rooms.length(); count++) {
                        JSONObject room = rooms.getJSONObject(count);
                        // Rooms lacking name or id are skipped; with duplicate names the later
                        // room's id wins, since HashMap.put overwrites.
                        if (room.has("name") && room.has("id")) {
                            roomIdList.put(room.getString("name"),
                                    room.getInt("id"));
                        }
                    }
                    // Matching is exact and case-sensitive; target "R101" is mapped only if the
                    // server lists a room named exactly "R101".
                    for (int i = 0; i < roomList.size(); i++) {
                        if (roomIdList.containsKey(roomList.get(i))) {
                            roomIdMap
                                    .put(roomList.get(i), roomIdList.get(roomList.get(i)));
                        } else {
                            addAdapterError(MessageFormat.format(
                                    "Room not found in WebUntis: {0}",
                                    roomList.get(i)));
                        }
                    }
                } catch (JSONException | IOException e) {
                    msg = MessageFormat.format(
                            "Error while parsing getRooms response: {0}",
                            e.getMessage());
                }

            }

        } catch (IOException e) {
            msg = MessageFormat.format("Error while checking rooms list: {0}", e.getMessage());
        }

        if (msg != null) {

            addAdapterError(msg);
        }
    }

    /**
     * Runs one poll and is synchronized, so two runs on this instance cannot interleave their
     * login, errorCounter and event updates. The new combined event list replaces the adapter's
     * events only after every timetable request has succeeded.
     */
    @Override
    public synchronized void singleRun() {

        Calendar now = Calendar.getInstance();
        // Shifting the instant before formatting moves the first day queried back by
        // historyDuration milliseconds; e.g. 172800000 moves it two days back, and the whole of
        // that day is included since only yyyyMMdd is kept.
        now.setTimeInMillis(now.getTimeInMillis() - Long.valueOf(historyDuration));
        now.setTimeZone(timezone);
        // Both strings are eight-digit yyyyMMdd values, which getSchoolyears parses as integers;
        // numeric order then matches calendar order.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        formatter.setTimeZone(timezone);

        Calendar range = Calendar.getInstance();
        range.setTime(m_cfg.range().getRangeDate());
        range.setTimeZone(timezone);

        // Start and end date in Format yyyyMMdd
        String startDate = formatter.format(now.getTime());
        String endDate = formatter.format(range.getTime());

        // check, if we have rooms available
        if (roomIdMap == null || roomIdMap.size() == 0 || !login()) {
            return;
        }

        // Only school years that overlap the window come back, each clipped to it, so each
        // timetable request covers at most one school year's span.
        JSONArray schoolYears = getSchoolyears(startDate, endDate);
        // the error has already been reported by getSchoolyears
        if (schoolYears == null) {
            logout();
            return;
        }

        List<CalendarEvent> eventsList = new LinkedList<>();

        // iterate all entries of the map with roomName (key) and roomId (value)
        for (Map.Entry<String, Integer> entry : roomIdMap.entrySet()) {

            // One getTimetable request per room and school year; e.g. 3 rooms and 2 overlapping
            // years give 6 requests, all collected into eventsList.
            for (int i = 0; i < schoolYears.length(); i++) {

                try {
                    JSONObject schoolYear = schoolYears.getJSONObject(i);
                    List<CalendarEvent> calendarEvents = getCalendarEvents(entry,
                            Integer.toString(schoolYear.getInt("startDate")),
                            Integer.toString(schoolYear.getInt("endDate")));
                    // Null means the request failed, and the whole run is abandoned so a partial
                    // list is never handed over. errorCounter climbs to 4 over the first four
                    // consecutive failures. The fifth finds 4 > maxErrorCounter and hands over
                    // null as the event list. Further failures keep doing so until a fetch
                    // succeeds and resets the counter.
                    if (calendarEvents != null) {
                        eventsList.addAll(calendarEvents);
                        errorCounter = 0;
                    } else {
                        if (errorCounter > maxErrorCounter) {
                            setAdapterEvents(null);
                            addAdapterError(MessageFormat.format(
                                    "Error could not get events {0} or more times. Event list cleared!",
                                    maxErrorCounter));
                        } else {
                            errorCounter++;
                        }
                        logout();
                        return;
                    }

                } catch (JSONException e) {
                    // A malformed school year entry is reported and skipped; the run goes on with
                    // the next year and can still end in setAdapterEvents.
                    addAdapterError(MessageFormat.format("Error while getting events: {0}", e.getMessage()));
                }

            }
        }

        // Reached only when every request succeeded; an empty list is handed over when there are
        // no lessons or no overlapping school years.
        setAdapterEvents(eventsList);
        logout();
    }

    /**
     * Requests all school years and returns those overlapping startDate..endDate, with their
     * bounds clipped to that window. Returns an empty array when none overlap, and null after a
     * failure that has already been reported. Both arguments must be numeric yyyyMMdd strings, or
     * Integer.parseInt throws NumberFormatException out of this method.
     */
    private JSONArray getSchoolyears(String startDate, String endDate) {
        CloseableHttpResponse response = null;
        String msg = null;
        String packet = "";

        try {
            JSONObject getschoolyears = new JSONObject();
            getschoolyears.put("id", Integer.toString((new Random())
                    .nextInt(Integer.MAX_VALUE)));
            getschoolyears.put("method", "getSchoolyears");
            getschoolyears.put("params", "{}");
            getschoolyears.put("jsonrpc", "2.0");
            packet = getschoolyears.toString();

        } catch (JSONException e) {
            MessageFormat.format("Error while build getSchoolyears packet: {0}",
                    e.getMessage());
        }

        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpPost httppost = new HttpPost(serverURL);
            StringEntity entity = new StringEntity(packet, "UTF-8");
            entity.setContentType("application/json");
            httppost.setEntity(entity);
            httppost.setHeader("Cookie", "JSESSIONID=" + sessionId);

            response = httpclient.execute(httppost);
            int code = response.getStatusLine().getStatusCode();

            if (code != HttpStatus.SC_OK) {
                msg = String.format(
                        "Connection returned HTTP code: %s with message: %s",
                        code, EntityUtils.toString(response.getEntity(),
                                "UTF-8"));
            } else {

                String resultString = null;
                try {
                    resultString = EntityUtils.toString(response.getEntity(),
                            "UTF-8");
                    JSONObject result = new JSONObject(resultString);
                    if (!result.has("error")) {
                        JSONArray schoolYears = result.getJSONArray("result");
                        JSONArray intersectingSchoolYears = new JSONArray();

                        int newStart = Integer.parseInt(startDate);
                        int newEnd = Integer.parseInt(endDate);

                        for (int i = 0; i < schoolYears.length(); i++) {
                            JSONObject intersection = schoolYears.getJSONObject(i);
                            // Overlap uses strict comparisons: with window 100..200, a year
                            // 50..150 overlaps and is clipped to 100..150, while a year ending
                            // exactly at 100 is dropped.
                            if (intersection.getInt("startDate") < newEnd
                                    && newStart < intersection.getInt("endDate")) {
                                // change start date if date range is smaller
                                if (intersection.getInt("startDate") < newStart) {
                                    // The server's JSONObject is changed in place and then added
                                    // to the result, so callers read the clipped bounds under the
                                    // same "startDate" and "endDate" keys.
                                    intersection.put("startDate", newStart);
                                }

                                // change end Date if date range is smaller
                                if (intersection.getInt("endDate") > newEnd) {
                                    intersection.put("endDate", newEnd);
                                }
                                intersectingSchoolYears.put(intersection);
                            }
                        }

                        return intersectingSchoolYears;
                    } else {
                        JSONObject error = result.getJSONObject("error");
                        if (error.has("message")) {
                            msg = MessageFormat.format(
                                    "Error while parsing getSchoolyears response: {0}",
                                    error.getString("message"));
                        } else {
                            msg = MessageFormat
                                    .format("Error while parsing getSchoolyears response: {0}",
                                            "NULL - no error message returned by server");
                        }
                    }
                } catch (JSONException | IOException e) {
                    msg = MessageFormat.format(
                            "Error while parsing getSchoolyears response: {0}",
                            e.getMessage());
                }

            }

        } catch (IOException e) {
            msg = MessageFormat.format("Error while getting school years: {0}", e.getMessage());
        }

        if (msg != null) {
            addAdapterError(msg);
        }
        return null;
    }

    // Get the timetable of the given room
    private List<CalendarEvent> getCalendarEvents(
            Map.Entry<String, Integer> entry, String startDate, String endDate) {
        // Builds a getTimetable request for the room id in entry over startDate..endDate. It asks
        // for name and longname of classes, rooms, subjects and teachers, which
        // createCalendarEvent reads. Returns the converted lessons, an empty list when the room
        // has none, or null after a reported failure; singleRun takes null as the signal to abort.
        CloseableHttpResponse response = null;
        String msg = null;
        String packet = "";

        try {
            JSONObject element = new JSONObject();
            element.put("id", entry.getValue());
            element.put("type", 4);
            element.put("keyType", "id");

            JSONObject options = new JSONObject();
            options.put("element", element);
            // Dates are sent as integers, so both strings must be numeric; parseInt throws
            // NumberFormatException, which the JSONException catch here does not handle.
            options.put("startDate", Integer.parseInt(startDate));
            options.put("endDate", Integer.parseInt(endDate));
            // These flags ask for optional texts; info, substText and lstext are read later in
            // createCalendarEvent.
            options.put("showBooking", true);
            options.put("showInfo", true);
            options.put("showSubstText", true);
            options.put("showLsText", true);

            JSONArray classFieldsJSONArr = new JSONArray();
            classFieldsJSONArr.put("name");
            classFieldsJSONArr.put("longname");
            options.put("klasseFields", classFieldsJSONArr);

            JSONArray roomFieldsJSONArr = new JSONArray();
            roomFieldsJSONArr.put("name");
            roomFieldsJSONArr.put("longname");
            options.put("roomFields", roomFieldsJSONArr);

            JSONArray subjectFieldsJSONArr = new JSONArray();
            subjectFieldsJSONArr.put("name");
            subjectFieldsJSONArr.put("longname");
            options.put("subjectFields", subjectFieldsJSONArr);

            JSONArray teacherFieldsJSONArr = new JSONArray();
            teacherFieldsJSONArr.put("name");
            teacherFieldsJSONArr.put("longname");
            options.put("teacherFields", teacherFieldsJSONArr);

            JSONObject params = new JSONObject();
            params.put("options", options);

            JSONObject gettimetable = new JSONObject();
            gettimetable.put("id", Integer.toString((new Random())
                    .nextInt(Integer.MAX_VALUE)));
            gettimetable.put("method", "getTimetable");
            gettimetable.put("params", params);
            gettimetable.put("jsonrpc", "2.0");
            packet = gettimetable.toString();

        } catch (JSONException e) {
            MessageFormat.format("Error while build getTimetable packet: {0}",
                    e.getMessage());
        }

        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpPost httppost = new HttpPost(serverURL);
            StringEntity entity = new StringEntity(packet, "UTF-8");
            entity.setContentType("application/json");
            httppost.setEntity(entity);
            httppost.setHeader("Cookie", "JSESSIONID=" + sessionId);

            response = httpclient.execute(httppost);
            int code = response.getStatusLine().getStatusCode();

            if (code != HttpStatus.SC_OK) {
                msg = String.format(
                        "Connection returned HTTP code: %s with message: %s",
                        code, EntityUtils.toString(response.getEntity(),
                                "UTF-8"));
            } else {

                String resultString = null;
                try {
                    resultString = EntityUtils.toString(response.getEntity(),
                            "UTF-8");
                    JSONObject result = new JSONObject(resultString);
                    if (!result.has("error")) {
                        JSONArray lessons = result.getJSONArray("result");
                        List<CalendarEvent> eventsList = new LinkedList<>();
                        for (int i = 0; i < lessons.length(); i++) {
                            // Each lesson becomes one event, in server order, with the configured
                            // room name as its station path.
                            eventsList.add(createCalendarEvent(
                                    lessons.getJSONObject(i), entry.getKey()));
                        }
                        return eventsList;
                    } else {
                        JSONObject error = result.getJSONObject("error");
                        if (error.has("message")) {
                            msg = MessageFormat.format(
                                    "Error while parsing getTimetable response: {0}",
                                    error.getString("message"));
                        } else {
                            msg = MessageFormat
                                    .format("Error while parsing getTimetable response: {0}",
                                            "NULL - no error message returned by server");
                        }
                    }
                } catch (JSONException | IOException e) {
                    msg = MessageFormat.format(
                            "Error while parsing getTimetable response: {0}",
                            e.getMessage());
                }

            }

        } catch (IOException e) {
            msg = MessageFormat.format("Error while getting events: {0}", e.getMessage());

        }

        if (msg != null) {
            addAdapterError(msg);
        }
        return null;
    }

    /**
     * Converts one timetable lesson into an iCalendar VEvent wrapped in a CalendarEvent. id, date,
     * startTime and endTime are required. Optional texts and the first subject, teacher, class and
     * room entries fill a placeholder map. That map goes into a custom X-property with the station
     * path and adapter name. Any JSON, parse or event construction failure is reported and yields
     * null.
     */
    private CalendarEvent createCalendarEvent(JSONObject lesson,
            String stationPath) {
        CalendarEvent ce = null;
        String msg = null;
        String summary = "";
        try {
            String id = Integer.toString(lesson.getInt("id"));
            String date = Integer.toString(lesson.getInt("date"));
            String startTime = Integer.toString(lesson.getInt("startTime"));

            // Times arrive as integers such as 745 for 07:45 with no leading zero; padding to
            // "0745" makes date plus time a 12-character string that fits the yyyyMMddHHmm
            // pattern.
            if (startTime.length() == 3) {
                startTime = "0" + startTime;
            }

            String endTime = Integer.toString(lesson.getInt("endTime"));
            if (endTime.length() == 3) {
                endTime = "0" + endTime;
            }

            String start = date + startTime;
            String end = date + endTime;

            // The text is parsed as wall-clock time in the configured zone; setUtc(true) then
            // keeps the same instant but writes it in UTC form.
            DateTime begin = new DateTime(start, WebUntisDateTimeFormat,
                    timezone);
            begin.setUtc(true);
            DateTime finish = new DateTime(end, WebUntisDateTimeFormat,
                    timezone);
            finish.setUtc(true);

            // "ls" becomes the LSTYPE placeholder when the lesson has no lstype.
            String activityType = "ls";
            if (lesson.has("lstype")) {
                activityType = lesson.getString("lstype");
            }
            String code = "";
            if (lesson.has("code")) {
                code = lesson.getString("code");
            }
            String info = "";
            if (lesson.has("info")) {
                info = lesson.getString("info");
            }

            String substText = "";
            if (lesson.has("substText")) {
                substText = lesson.getString("substText");
            }
            String lstext = "";
            if (lesson.has("lstext")) {
                lstext = lesson.getString("lstext");
            }

            String activity = "";
            if (lesson.has("activityType")) {
                activity = lesson.getString("activityType");
            }

            // An empty object is used when an array is missing or empty, so the has() checks below
            // just skip those placeholders; only the first element of each array counts.
            JSONObject subject = new JSONObject();
            if (lesson.has("su") && lesson.getJSONArray("su").length() > 0) {
                subject = lesson.getJSONArray("su").getJSONObject(0);
            }
            JSONObject teacher = new JSONObject();
            if (lesson.has("te") && lesson.getJSONArray("te").length() > 0) {
                teacher = lesson.getJSONArray("te").getJSONObject(0);
            }
            JSONObject clazz = new JSONObject();
            if (lesson.has("kl") && lesson.getJSONArray("kl").length() > 0) {
                clazz = lesson.getJSONArray("kl").getJSONObject(0);
            }
            JSONObject room = new JSONObject();
            if (lesson.has("ro") && lesson.getJSONArray("ro").length() > 0) {
                room = lesson.getJSONArray("ro").getJSONObject(0);
            }

            logger.info("Creating new event at: " + WpTimeUtils.date2str(begin));

            XWizePanel ics = new XWizePanel();
            ics.add(XWizePanel.WPDataItem.TargetStationPath, stationPath);
            ics.add(XWizePanel.WPDataItem.AdapterCfg, m_cfg.getName());

            // A placeholder is added only when its value is present and non-empty, except LSTYPE
            // and SUMMARY, which are always set.
            Map<String, String> placeholders = new HashMap<>();

            placeholders.put("LSTYPE", activityType);

            if (!code.isEmpty()) {
                placeholders.put("CODE", code);
            }

            if (!info.isEmpty()) {
                placeholders.put("INFO", info);
            }

            if (!substText.isEmpty()) {
                placeholders.put("SUBSTEXT", substText);
            }

            if (!lstext.isEmpty()) {
                placeholders.put("LSTEXT", lstext);
            }

            if (!activity.isEmpty()) {
                placeholders.put("ACTIVITY_TYPE", activity);
            }

            if (subject.has("name")) {
                placeholders.put("SUBJECT_SHORT", subject.getString("name"));
            }

            if (subject.has("longname")) {
                placeholders.put("SUBJECT_LONG", subject.getString("longname"));
            }

            if (clazz.has("name")) {
                placeholders.put("CLASS_SHORT", clazz.getString("name"));
                // The summary joins the class name, the teacher's long name and the description,
                // each followed by a space; "C1", "T1" and "Maths" give "C1 T1 Maths" after
                // trimming.
                summary += clazz.getString("name") + " ";
            }

            if (clazz.has("longname")) {
                placeholders.put("CLASS_LONG", clazz.getString("longname"));
            }

            if (teacher.has("name")) {
                placeholders.put("TEACHER_SHORT", teacher.getString("name"));
            }

            if (teacher.has("longname")) {
                placeholders.put("TEACHER_LONG", teacher.getString("longname"));
                summary += teacher.getString("longname") + " ";
            }

            if (room.has("name")) {
                placeholders.put("ROOM_SHORT", room.getString("name"));
            }

            if (room.has("longname")) {
                placeholders.put("ROOM_LONG", room.getString("longname"));
            }

            // DESCRIPTION falls back from subject long name to info to lesson text; when all are
            // missing or empty it stays unset and nothing is added to the summary.
            if (subject.has("longname")) {
                placeholders.put("DESCRIPTION", subject.getString("longname"));
                summary += subject.getString("longname");
            } else if (!info.isEmpty()) {
                placeholders.put("DESCRIPTION", info);
                summary += info;
            } else if (!lstext.isEmpty()) {
                placeholders.put("DESCRIPTION", lstext);
                summary += lstext;
            }

            // Trimming drops the trailing space left when no description follows, and collapsing
            // runs of spaces covers names that end in a space; "C1 " alone becomes "C1".
            summary = summary.trim().replaceAll(" +", " ");
            placeholders.put("SUMMARY", summary);

            ics.add(XWizePanel.WPDataItem.Placeholders, placeholders);

            VAlarm va = null;
            // e.g. alarm 10 gives the duration "-PT10M", so the alarm fires ten minutes before
            // begin.
            if (alarm > 0) {
                va = new VAlarm();
                va.getProperties().add(Action.DISPLAY); // mandatory property
                va.getProperties()
                        .add(new Trigger(new Dur("-PT" + alarm + "M")));
                // a DISPLAY alarm needs a DESCRIPTION property
                va.getProperties().add(new Description("Alarma!"));
            }
            // The VEvent's own summary is the raw info text, possibly empty; the composed summary
            // travels only in the placeholders.
            VEvent event = new VEvent(begin, finish, info);
            // The lesson id becomes the UID, so a lesson keeps the same UID across runs; Location
            // holds the configured room name.
            event.getProperties().add(new Uid(id));
            event.getProperties().add(new Location(stationPath));
            event.getProperties().add(
                    new XProperty(ics.getICSName(), ics.getICSValue()));

            if (va != null) {
                event.getAlarms().add(va);
            }
            ce = new CalendarEvent(event, true);
        } catch (JSONException | CalendarEventException
                | DeleteEventException | ParseException
                | java.text.ParseException e) {
            msg = MessageFormat.format(
                    "Error while getting creating calendar event: {0}",
                    e.getMessage());
        }

        // ce is still null when an error was recorded, so the caller gets null for this lesson.
        if (msg != null && !msg.isEmpty()) {
            addAdapterError(msg);
        }
        return ce;
    }
}
