package de.tordelia.wizepanel.eventmanager.adapters.ms_graph;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;

import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.ExchangeGraphAdapter;
import de.tordelia.wizepanel.core.groups.GroupData;
import de.tordelia.wizepanel.core.groups.GroupManager;
import de.tordelia.wizepanel.core.ics.XWizePanel;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.cache.DeleteEventException;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEventException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.LastModified;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ms-graph / exchange (graph)
public class MSGraphTask extends AdapterJob{

	ExchangeGraphAdapter m_cfg;
	private String tenantId;
	private String clientId;
	private String clientSecret;
	/**
	 * The client-credentials flow needs the .default scope, which grants the application
	 * permissions configured for the app.
	 */
	private String scope = "https://graph.microsoft.com/.default";
	private String accessToken;
	private boolean overwriteEvents;
	
	private List<String> m_calendars;
	static final String ExchangeDateFormat = "yyyy'-'MM'-'dd'T'HH':'mm':'ss";

	private String historyDuration;
	
	private int last_run_hashcode = 0;
	private int new_hash_code = 0;
	
	HashMap<String,String[]> userCalendarIdMap;

	public MSGraphTask(Logger log, AbstractAdapterConfiguration cfg, EventScheduler scheduler ) {
		super(log, cfg, scheduler);
		m_cfg = (ExchangeGraphAdapter)cfg;
		tenantId = m_cfg.tenantId();
		clientId = m_cfg.clientId();
		clientSecret = m_cfg.password();
		m_calendars = m_cfg.targets();

		userCalendarIdMap = new HashMap<String,String[]>();

		historyDuration = "0";

		// This takes the largest historyDuration of all groups that use this adapter. The values
		// are strings and must parse as Long, otherwise the constructor throws
		// NumberFormatException.
		for(GroupData g: GroupManager.getManager().getGroups()){
			if(g.adapters.contains(cfg.getName())){
				if (Long.valueOf(g.historyDuration)>Long.valueOf(historyDuration)){
					historyDuration = g.historyDuration;
				}
			}
		}

		// "0" means no group asked for history, so the system-wide default applies.
		if( historyDuration.equals("0")){
			historyDuration = WpSystemLocator.getLocator().getEventHistoryDuration();
		}

		// Without targets the task stops itself and m_cfg is nulled, so nothing below may run.
		if (m_calendars==null || m_calendars.size()==0){
			m_cfg = null;
			stop();
			return;
		}

		log.info("Installing new " + m_cfg.getDescription() + "[" + m_cfg.getName() + "] : Tennant="+ tenantId +" for calendars: " + m_calendars + " [private: " + m_cfg.privateEventSummary() +"]");
		
		// A failed token here is not fatal: singleRun requests a new token while accessToken is
		// still empty, and refills the map while it is empty.
		if(getAccessTokenByClientCredentialGrant()) {
			fillUserCalendarIdMap();
			log.info("Install done for " + m_cfg.getDescription() + "[" + m_cfg.getName() + "] : calendars set up: " + userCalendarIdMap.size());

		} else {
			log.info("Install not done for " + m_cfg.getDescription() + "[" + m_cfg.getName() + "] : calendars set up failed. Will Try again on next run.");		
		}
		
	}

	/**
	 * Initializes userCalendarIdMap with CalendarID fetched from MS Graph
	 */
	private void fillUserCalendarIdMap() {
		
		for (String calLocation: m_calendars)
        {
			String user = "";
			String calendarName = "";
			// A plain account name leaves calendarName empty, which selects the user's default
			// calendar.
			if (!calLocation.contains("\\") && !calLocation.contains("/")) {
				user = calLocation;
			} else {	
        		// split at slashes or backslashes: the first element is the account name, the last one the calendar name
        		String[] entryElems = calLocation.split("\\\\|\\/");
        		user = entryElems[0];
        		calendarName = entryElems[entryElems.length-1];

			} 
				
			if (!accountExists(user)) {
				addAdapterError("Could not find account: \"" + user + "\"");
				continue;
			}
				
			String calendarID = getCalendarIDFromGraph(user, calendarName);
			 
			if (calendarID == "") {
				addAdapterError("Could not get CalendarID for \"" + calLocation + "\"");
				continue;
			}

			// add config's targeted calendar name with the corresponding user name and the calendarID into our user calendar table
			userCalendarIdMap.put(calLocation, new String[] { user, calendarID } );
        	
        }


	}

	/**
	 * Get Access Token using Client Credential Factory from MS Graph
	 * @return whether the call was successful
	 */
	private boolean getAccessTokenByClientCredentialGrant() {
    
		String errorMessage = null;

		try {

			ConfidentialClientApplication app = ConfidentialClientApplication.builder(clientId,
					ClientCredentialFactory.createFromSecret(clientSecret))
					.authority("https://login.microsoftonline.com/" + tenantId + "/").build();

			ClientCredentialParameters clientCredentialParam = ClientCredentialParameters.builder(Collections.singleton(scope)).build();

			// The token request is started first and awaited only after the authority check.
			// future.get() blocks until it completes.
			CompletableFuture<IAuthenticationResult> future = app.acquireToken(clientCredentialParam);

			// Validate authority is an MSFT endpoint
			app.validateAuthority();

			this.accessToken = future.get().accessToken();
			return true;

		} catch (MalformedURLException e) {
			errorMessage = MessageFormat.format("Error while getting access token: {0}", e.getMessage());
		} catch (InterruptedException e) {
			errorMessage = MessageFormat.format("Error while getting access token: {0}", e.getMessage());
		} catch (ExecutionException e) {
			errorMessage = MessageFormat.format("Error while getting access token: {0}", e.getMessage());
		}

    	// prohibit overwriting of events
		this.overwriteEvents = false;

    	if(errorMessage != null) {
			addAdapterError(errorMessage);
		}

		return false;

	}


	/**
	 * Call MS Graph to see if account exists
	 * @param account User account
	 * @return whether the account exists
	 */
	private boolean accountExists(String account) {

		HttpURLConnection conn = null;
		String errorMessage = null;

		try {

			String encodedSelect = URLEncoder.encode("displayName,userPrincipalName", "UTF-8");

			URL url = new URL("https://graph.microsoft.com/v1.0/users/" + URLEncoder.encode(account, "UTF-8") + "?$select=" + encodedSelect);

			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
			conn.setRequestProperty("Accept", "application/json");
			
			// Only 200 counts as an existing account. A 404 or any other code records an error and
			// returns false.
			int responseCode = conn.getResponseCode();

			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				// request was successful 
				return true;
			case HttpURLConnection.HTTP_NOT_FOUND:
				errorMessage = String.format("Could not find account: \"%s\"", account);
				break;
			default:
				errorMessage = String.format("Connection returned HTTP code: %s with message: %s", responseCode, conn.getResponseMessage());
			}


		} catch (IOException e) {
			errorMessage = MessageFormat.format("Error while checking account ({0}): {1}", account, e.getMessage());
		}

		if(errorMessage != null) {
			addAdapterError(errorMessage);
		}

		return false;

	}

	/**
	 * Call MS Graph to retrieve the CalendarID for specified user calendar
	 * @param account User account
	 * @param calendarName User's calendar name
	 * @return the calendar id, or an empty string if it could not be retrieved
	 */
	private String getCalendarIDFromGraph(String account, String calendarName) {

		return this.getCalendarIDFromGraph(account, calendarName, true);

	}


	/**
	 * Call MS Graph to retrieve the CalendarID for specified user calendar
	 * @param account User account
	 * @param calendarName User's calendar name
	 * @param tryAccessTokenUpdate Whether the request can be repeated with a new access token if the current access token turns out to be invalid
	 * @return the calendar id, or an empty string if it could not be retrieved
	 */
	private String getCalendarIDFromGraph(String account, String calendarName, boolean tryAccessTokenUpdate) {

		HttpURLConnection conn = null;
		String errorMessage = null;

		try {

			String encodedSelect = URLEncoder.encode("name,id", "UTF-8");

			URL url = null;

			// Microsoft Graph differs between the user's default calendar and additional calendars
			if(calendarName == "") {

				// no calendar specified -> we are talking about the user's default calendar
				url = new URL("https://graph.microsoft.com/v1.0/users/" + URLEncoder.encode(account, "UTF-8") + "/calendar?$select=" + encodedSelect);

			} else {

				// get all calendar the user has access to, since we also have to check the names of the calendars
				url = new URL("https://graph.microsoft.com/v1.0/users/" + URLEncoder.encode(account, "UTF-8") + "/calendars?$select=" + encodedSelect);
			
			} 

			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
			conn.setRequestProperty("Accept", "application/json");
			
			int responseCode = conn.getResponseCode();

			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				// request was successful
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				errorMessage = "Could not find calendar \"" + calendarName + "\" for account \"" + account + "\"";
				break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				if (tryAccessTokenUpdate) {
					// our current acces token seems to be invalid. Let's try to get a new one and repeat the request with it.
					logger.info("Access token invalid. Trying to get new token.");
					if (this.getAccessTokenByClientCredentialGrant()) {
						return this.getCalendarIDFromGraph(account, calendarName, false);
					}
					// When renewal fails, no message is set here, because
					// getAccessTokenByClientCredentialGrant has already recorded its own error.
					break;
				} else {
					// we are already trying with a renewed access token
					errorMessage = String.format("Connection returned HTTP code: %s with message: %s", responseCode, conn.getResponseMessage());
					break;
				}
			default:
				errorMessage = String.format("Connection returned HTTP code: %s with message: %s", responseCode, conn.getResponseMessage());
			}

			if (responseCode == HttpURLConnection.HTTP_OK) {

				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));

				String inputLine;
				StringBuilder content = new StringBuilder();
				while ((inputLine = in.readLine()) != null) {
					content.append(inputLine);
				}

				// request was successful: we get a JSON object containing the calendarID
				JSONObject json = new JSONObject(content.toString());

				// Only the /calendars list response has "value". The default-calendar response is
				// the calendar object itself.
				if(json.has("value")) {

					// we requested all calendars of the user -> value contains a list of every calendar found
					JSONArray calendarIDs = json.getJSONArray("value");

					// iterate over all calendars to compare the name and get the respective id
					int calendarIDsLength = calendarIDs.length();
					for(int i = 0; i < calendarIDsLength; ++i) {

						JSONObject currentCalendar = calendarIDs.getJSONObject(i);
						// Names compare exactly and case-sensitively, and the first match wins.
						// With no match the loop ends and "" is returned without an error here;
						// the caller records it.
						if(calendarName.equals(currentCalendar.getString("name"))) {

							return currentCalendar.getString("id");
							
						}

					}

				} else {

					// we requested the user's default calendar
					return json.getString("id");
				
				} 

			}


		} catch (IOException e) {
			errorMessage = MessageFormat.format("Error while getting calendarID: {0}", e.getMessage());
		} catch (JSONException e) {
			errorMessage = MessageFormat.format("Error while getting calendarID: {0}", e.getMessage());
		}

		if(errorMessage != null) {
			addAdapterError(errorMessage);
		}

		return "";

	}


	/**
	 * Call MS Graph to retrieve the Calendar Events with specified time window
	 * @param account User account
	 * @param calendarID User's calendar id
	 * @param startTime Start of time window
	 * @param endTime End of time window
	 * @return JSON Array with Calendar Events 
	 */
	private JSONArray getCalendarEventsFromGraph(String account, String calendarID, String startTime, String endTime) {
		return this.getCalendarEventsFromGraph(account, calendarID, startTime, endTime, true);
	}


	/**
	 * Call MS Graph to retrieve the Calendar Events with specified time window
	 * @param account User account
	 * @param calendarID User's calendar id
	 * @param startTime Start of time window
	 * @param endTime End of time window
	 * @param tryAccessTokenUpdate Whether the request can be repeated with a new access token if the current access token turns out to be invalid
	 * @return JSON Array with Calendar Events 
	 */
	private JSONArray getCalendarEventsFromGraph(String account, String calendarID, String startTime, String endTime, boolean tryAccessTokenUpdate) {

		HttpURLConnection conn = null;
		String errorMessage = null;
		JSONArray calendarEventsArr = new JSONArray();

		try {

			// url encode query parameters
			String encodedStartTime = URLEncoder.encode(startTime, "UTF-8");
			String encodedEndTime = URLEncoder.encode(endTime, "UTF-8");
			String encodedSelect = URLEncoder.encode("subject,body,start,end,organizer,reminderMinutesBeforeStart,sensitivity,location,lastModifiedDateTime", "UTF-8");
			String encodedOrderBy = URLEncoder.encode("start/datetime", "UTF-8");

			/* 
			 * init JSON object containing the url for our first request
			 * the other requests will use the url the server responded with
			 */
			JSONObject jsonResp = new JSONObject().put("@odata.nextLink", 
				"https://graph.microsoft.com/v1.0/users/" + URLEncoder.encode(account, "UTF-8") + "/calendars/" + calendarID + "/calendarView?startDateTime=" + encodedStartTime + "&endDateTime=" + encodedEndTime + "&$select=" + encodedSelect + "&$orderby=" + encodedOrderBy
			);
			
			/*
			 * As long as jsonResp contains an "@odata.nextLink",
			 * we do consecutive HTTP calls and add the JSON array of the returned events to our result
			 */ 
			while (jsonResp.has("@odata.nextLink")) {
			
				URL url = new URL(jsonResp.getString("@odata.nextLink"));

				conn = (HttpURLConnection) url.openConnection();

				conn.setRequestMethod("GET");
				conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
				conn.setRequestProperty("Accept", "application/json");
				
				// ask MS Graph to return the event body as text instead of HTML
				conn.setRequestProperty("Prefer", "outlook.body-content-type='text'");

				int responseCode = conn.getResponseCode();

				switch (responseCode) {
				case HttpURLConnection.HTTP_OK:
					// request was successful
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					if (tryAccessTokenUpdate) {
						// our current acces token seems to be invalid. Let's try to get a new one and repeat the request with it.
						logger.info("Access token invalid. Trying to get new token.");
						if(this.getAccessTokenByClientCredentialGrant()) {
							// The retry starts again from the first page and returns its own
							// array. Pages collected before the 401 are dropped instead of being
							// duplicated.
							return this.getCalendarEventsFromGraph(account, calendarID, startTime, endTime, false);
						}
						break;
					}
					// we are already trying with a renewed access token
				default:
					errorMessage = String.format("Connection returned HTTP code: %s with message: %s", responseCode, conn.getResponseMessage());
					// A 404 records an error but keeps overwrite permitted, so one missing
					// calendar does not block updates from the others.
					if (responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
						this.overwriteEvents = false;
					}
					break;
				}

				if (responseCode != HttpURLConnection.HTTP_OK) {
					break;
				}

				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));

				String inputLine;
				StringBuilder content = new StringBuilder();
				while ((inputLine = in.readLine()) != null) {
					content.append(inputLine);
				}

				// request was successful: we get a JSON object containing an array of every event found within our time range
				jsonResp = new JSONObject(content.toString());

				/*
				 * Retrieve list of JSONObjects from returned JSONArray
				 */
				JSONArray eventsArr = jsonResp.getJSONArray("value");
				for (int i=0; i<eventsArr.length(); i++) {
					calendarEventsArr.put(eventsArr.getJSONObject(i));
				}

			}

		} catch (IOException e) {
			errorMessage = MessageFormat.format("Error while getting calendar events: {0}", e.getMessage());
			this.overwriteEvents = false;
		} catch (JSONException e) {
			errorMessage = MessageFormat.format("Error while getting calendar events: {0}", e.getMessage());
			this.overwriteEvents = false;
		}

		if(errorMessage != null) {
			addAdapterError(errorMessage);
		}

		return calendarEventsArr;

	}

	/**
	 * synchronized keeps overlapping runs from mixing the hash fields, overwriteEvents and the
	 * token.
	 */
	@Override
	public synchronized void singleRun() {

	// new_hash_code is a field rather than a local because the forEach lambda below can only read
	// effectively final locals.
	new_hash_code = 0;
	// Each run starts by permitting overwrite. A token failure, a non-404 HTTP error, or an IO or
	// JSON error clears it again.
	this.overwriteEvents = true;

	// If Access Token could not be retrieved
	if (this.accessToken == null || this.accessToken.isEmpty()) {
		if(!getAccessTokenByClientCredentialGrant()){
			return;
		}
	}

	// If UserCalendarIDs Table is empty, try again to fill it.
	if (this.userCalendarIdMap.isEmpty()){
		getAccessTokenByClientCredentialGrant();
		fillUserCalendarIdMap();
	}

	Calendar historyDate = Calendar.getInstance();
	// historyDuration is in milliseconds. For example, 86400000 starts the window 24 hours before
	// now.
	historyDate.setTimeInMillis(historyDate.getTimeInMillis() - (Long.valueOf(this.historyDuration)) );
	historyDate.setTimeZone(TimeZone.getTimeZone("UTC"));
	// Output has the shape yyyy-MM-ddTHH:mmZ in UTC. The formatter's zone decides the text; the
	// Calendar zones set nearby do not move the instant.
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
	dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

	Calendar endTime = Calendar.getInstance();
	endTime.setTime(this.m_cfg.range().getRangeDate());
	endTime.setTimeZone(TimeZone.getTimeZone("UTC"));

	String startDate = dateFormat.format(historyDate.getTime());
	String endDate = dateFormat.format(endTime.getTime());

	logger.info("GetEvents: " + startDate + " - " + endDate);
	LinkedList<CalendarEvent> events = new  LinkedList<CalendarEvent>();
	userCalendarIdMap.forEach((targetName, ucIDs)->{
		
		String account = ucIDs[0];
		String calendarID = ucIDs[1]; 
	
		// Each calendar fetch can clear overwriteEvents for the whole run, not just for its own
		// calendar.
		JSONArray calendarEvents = getCalendarEventsFromGraph(account, calendarID, startDate, endDate);

		logger.info("Source[" + targetName +"]: received events: #" + calendarEvents.length() );

		for (int j=0; j<calendarEvents.length(); j++ ){
			try {
				CalendarEvent upd_event = create_event(calendarEvents.getJSONObject(j), targetName);
				if (upd_event != null){
					// The sum does not depend on event order or page order. An added or removed
					// event, or a changed Last-Modified, usually changes it.
					new_hash_code += upd_event.getUID().hashCode() + upd_event.getLastModified().hashCode();
					events.add(upd_event);
				}
			} catch (JSONException e) {
				logger.error(e.getMessage());
			}
		}
	});

	// Events are handed over only when the order-independent sum changed and nothing in this run
	// cleared overwriteEvents, so a failed fetch never replaces the current events with a partial
	// list. A blocked run leaves last_run_hashcode unchanged, so the next clean run still sets the
	// events. An empty result on the first run sums to 0, which equals the initial value, so
	// nothing is set.
	if( (last_run_hashcode != new_hash_code) && overwriteEvents){
		this.setAdapterEvents(events);
		last_run_hashcode = new_hash_code;
	}
		
	}// singleRun

	/**
	 * Returns null when a required field is missing or a value cannot be converted. The error is
	 * recorded and singleRun skips the event.
	 */
	private CalendarEvent create_event(JSONObject calendarEventObj, String targetStationName) {
		
		CalendarEvent result = null;

		try {

			String uid = calendarEventObj.getString("id");
			String summary = StringEscapeUtils.unescapeHtml4(calendarEventObj.getString("subject"));
			JSONObject body = calendarEventObj.getJSONObject("body");
			String description = "";
			// The Prefer header asks for text, but html content is still handled. Text content is
			// taken as it is.
			if("html".equals(body.getString("contentType"))) {
				description = StringEscapeUtils.unescapeHtml4(body.getString("content"));
			} else {
			description = body.getString("content");
			}
			JSONObject startTime = calendarEventObj.getJSONObject("start");
			JSONObject endTime = calendarEventObj.getJSONObject("end");
			// Graph dateTime strings carry fractional seconds, so substring(0, 19) keeps
			// everything up to the seconds to match ExchangeDateFormat. The true flag reads the
			// result as UTC. No outlook.timezone preference is sent, so Graph returns these times
			// in UTC.
			DateTime evt_start = new DateTime(startTime.getString("dateTime").substring(0, 19), ExchangeDateFormat, true);
			DateTime evt_end = new DateTime(endTime.getString("dateTime").substring(0, 19), ExchangeDateFormat, true);

			DateTime event_lastModified = new DateTime(calendarEventObj.getString("lastModifiedDateTime").substring(0, 19), ExchangeDateFormat, true);

			JSONObject organizer_emaddr = calendarEventObj.getJSONObject("organizer").getJSONObject("emailAddress");
			int reminderMinutesBeforeStart = calendarEventObj.getInt("reminderMinutesBeforeStart");
			String sensitivity = calendarEventObj.getString("sensitivity");
			JSONObject locationObj = calendarEventObj.getJSONObject("location");
			
			boolean privateEvent = false;
			// An event counts as private only when a replacement summary is configured and Graph
			// reports the sensitivity exactly as "private".
			if(m_cfg.privateEventSummary() != null && !m_cfg.privateEventSummary().isEmpty()) {
				privateEvent = sensitivity.equals("private");
			}

			logger.info("Creating new event at: "+WpTimeUtils.date2str(evt_start) + " | private: " + privateEvent + "|"+ sensitivity.equals("private"));

			// prepare JSON object with values for WP-DATA field
			XWizePanel wpFields = new XWizePanel();

			// store automatically fetched customer dependent data in WP-DATA section
			wpFields.add(XWizePanel.WPDataItem.TargetStationPath, targetStationName);
			wpFields.add(XWizePanel.WPDataItem.AdapterCfg, m_cfg.getName());

			// store the event description as placeholder
			Map<String, String> descrPlaceholders = new HashMap<>();
			descrPlaceholders.put("DESCRIPTION", description);
			wpFields.add(XWizePanel.WPDataItem.Placeholders, descrPlaceholders);

			if(privateEvent) {
				wpFields.add(XWizePanel.WPDataItem.PrivateEventSummary, m_cfg.privateEventSummary());
			}
			
			VAlarm alarm = null;
			// A reminder of 0 or less gives no alarm. A reminder of 15 becomes trigger -PT15M,
			// that is 15 minutes before start.
			if ( !m_cfg.ignoreAlarm() && reminderMinutesBeforeStart > 0){
				alarm = new VAlarm();
				alarm.getProperties().add(Action.DISPLAY);
				alarm.getProperties().add(new Trigger(new Dur("-PT" + reminderMinutesBeforeStart + "M")));
				alarm.getProperties().add(new Description("Alarma!"));	
			}

			Organizer organizer = new Organizer("MAILTO:" + organizer_emaddr.getString("address"));

			if (organizer_emaddr.getString("name") != null) {
				organizer.getParameters().add(new Cn(organizer_emaddr.getString("name")));
			}


			VEvent event = new VEvent(evt_start, evt_end, summary);

			event.getProperties().add(new Uid(uid));
			event.getProperties().add(new Location(locationObj.getString("displayName")));
			event.getProperties().add(new XProperty(wpFields.getICSName(), wpFields.getICSValue()));

			// add Last-Modified property
			event.getProperties().add(new LastModified(event_lastModified));

			if ( alarm != null ) event.getAlarms().add(alarm);
			
			if ( organizer != null )
				event.getProperties().add(organizer);

			if ( privateEvent )
				event.getProperties().add(Clazz.PRIVATE);

			result = new CalendarEvent(event, true);

		} catch (JSONException | CalendarEventException | DeleteEventException | URISyntaxException | ParseException e) {
			String errorMessage = MessageFormat.format("Error while getting creating calendar event: {0}", e.getMessage());
			if(!errorMessage.isEmpty()) {
				addAdapterError(errorMessage);
			}
		}
	
		return result;
	}

}
