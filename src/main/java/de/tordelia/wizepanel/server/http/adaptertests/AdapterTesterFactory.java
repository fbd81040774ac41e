/*
 * Runs one-off connection checks for the calendar, mail and room-booking sources the panel server
 * can read, each driven by a JSON config. The public test method reads the config's "type" and
 * passes the whole object to one private checker. That checker's returned string is the
 * human-readable outcome. Checkers that read events build a summary such as an event count plus a
 * few subjects. Some report failure by throwing, others by returning the error text after logging
 * it. Stored passwords, secrets and in one case a URL are passed through WpPasswords.decrypt
 * before use, and the only shared state is the static logger.
 */
package de.tordelia.wizepanel.server.http.adaptertests;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.WpPasswords;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.locator.WpSystemLocator;
import de.tordelia.wizepanel.eventmanager.adapters.asc_timetables.AscServerReply;
import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.DeaEmsSOAP12Request;
import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.DeaEmsSOAPRequest;
import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types.Booking;
import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types.GetAllRoomBookingsResponse;
import de.tordelia.wizepanel.eventmanager.adapters.dea_ems.types.GetAllRoomsResult;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.ExchangeService;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSCalendarEvent;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSUTCTime;
import de.tordelia.wizepanel.eventmanager.adapters.ms_exchange_aaa.MailTaskConnection;
import de.tordelia.wizepanel.eventmanager.adapters.systemmonitor.SystemMonitorUtils;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.CalendarView;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder of adapter connection tests; nothing is instantiated and no state is kept
 * between calls.
 */
public class AdapterTesterFactory
{
    /**
     * Used by the checkers that catch their own failures, so the error text reaches the log as
     * well as the returned string.
     */
    private static final Logger m_logger = LogManager.getLogger(AdapterTesterFactory.class);

    /**
     * Dispatches on config "type" and returns the chosen checker's text unchanged, e.g. "ms-ews"
     * goes to test_ms_ews. A missing "type" key makes getString throw JSONException before the
     * switch runs; an unrecognised value throws "Unknown adapter.". Whether a failure surfaces as
     * an exception or as returned text depends on the checker.
     */
    public  static String test(final JSONObject config) throws Exception
    {
        // Every case below either assigns this or throws, so the empty initial value is never what
        // gets returned.
        String rval = "";

        String type = config.getString("type");

        switch (type)
        {
        case "ms-ews":
            rval =test_ms_ews(config);
            break;
        case "ms-ews-online":
            rval =test_ms_ews_online(config);
            break;
        case "ms-exchange-graph":
            rval =test_ms_graph(config);
            break;
        case "ms-email":
            rval =test_ms_aaa(config);
            break;
        case "xml":
            rval =test_xml(config);
            break;
        case "icalendar":
            rval =test_icalendar(config);
            break;
        case "dea-ems":
            rval =test_dea_ems(config);
            break;
        case "csv":
            // The csv check is delegated to a separate object rather than to a private method of
            // this class.
            rval = new CsvTest().action(config);
            break;
        case "asc-timetables":
            rval =test_asc_time_tables(config);
            break;
        case "system-monitor":
            rval =test_system_monitor_test(config);
            break;
        case "google-calendar":
            rval = test_google_calendar(config);
            break;
        case "webuntis":
            rval = testWebUntis(config);
            break;
        default:
            throw new Exception("Unknown adapter.");
        }

        return rval;
    }


    /**
     * Sends a real test email through the configured SMTP server. "Successful" is returned only if
     * send_mail returns without throwing, so any send failure reaches the caller as an exception.
     */
    private static String test_system_monitor_test(final JSONObject config) throws Exception
    {
        String smtp_server = config.getString("smtp");
        String mail_from = config.getString("from");

        String mail_password = config.getString("password");
        // The config holds the password encrypted; the decrypted value is only handed to
        // send_mail.
        mail_password = WpPasswords.decrypt(mail_password);

        JSONArray a_mail_to = config.getJSONArray("to");
        boolean ssl = config.getBoolean("use_ssl");

        // Copies each recipient from the JSON array in order; an empty "to" array yields an empty
        // list, which is passed on as is.
        List<String> mail_to = new LinkedList<String>();

        for (int i = 0; i < a_mail_to.length(); ++i)
            mail_to.add(a_mail_to.getString(i));


        String subject = "WizePanel-Server: Test email";
        String body  = "Successful";

        SystemMonitorUtils.send_mail(smtp_server, mail_from, mail_password, mail_to, subject, body, ssl);

        return "Successful";
    }


    /**
     * Reads events in the named folder through the project's own ExchangeService, from now until
     * the time WpTimeUtils.midnight_in_days returns for the configured days, and reports the count
     * and the first three subjects. Failures are thrown, not returned.
     */
    private static String test_ms_ews(final JSONObject json) throws Exception
    {
        try
        {
            String url = json.getString("url");
            String user = json.getString("user");
            String password = json.getString("password");

            password = WpPasswords.decrypt(password);

            int days = json.getInt("days");
            String folder = json.getString("folder");

            ExchangeService ews = new ExchangeService(url, user, password);

            // The start bound is the current moment; the same Calendar is then moved to the end
            // bound.
            Calendar bound = Calendar.getInstance();
            EWSUTCTime from = new EWSUTCTime(bound);

            bound.setTime(WpTimeUtils.midnight_in_days(days));
            EWSUTCTime to = new EWSUTCTime(bound);

            StringBuilder sb = new StringBuilder();

            try
            {
                List<EWSCalendarEvent> events = ews.get_events(folder, from, to);

                sb.append("Could read #events: ");
                sb.append(events.size());

                // Shows at most three subjects. Example: 5 events give "Could read #events: 5",
                // three "+ subject" lines and then "...".
                for (int i = 0; i < events.size() && i < 3; ++i)
                {
                    EWSCalendarEvent event = events.get(i);
                    sb.append("\n  + ");
                    sb.append(event.getSubject());
                }

                // The ellipsis is added whenever there are three or more events, including exactly
                // three.
                if (events.size() >= 3)
                    sb.append("\n...");
            }
            catch (final Exception e)
            {
                // If get_events fails nothing has been appended yet, so the thrown message is just
                // the underlying error text.
                sb.append(e.getMessage());
                throw new Exception(sb.toString());
            }

            return sb.toString();
        }
        catch (final Exception e)
        {
            throw e;
        }
    }

    /**
     * Runs the same check as test_ms_ews, but through the EWS Java API client with basic web
     * credentials. Unlike test_ms_ews it never throws: any exception's message is appended, logged
     * and returned as the result text. The service is closed in finally whether or not the lookup
     * succeeded.
     */
    private static String test_ms_ews_online(final JSONObject json)
    {
        StringBuilder sb = new StringBuilder();
        microsoft.exchange.webservices.data.core.ExchangeService ews = null;

        try
        {
            String url = json.getString("url");
            String user = json.getString("user");
            String password = json.getString("password");

            password = WpPasswords.decrypt(password);

            int days = json.getInt("days");
            String folder = json.getString("folder");

            // Pins the requested schema version to Exchange2010_SP2; endpoint URL and credentials
            // come from the config.
            ews = new microsoft.exchange.webservices.data.core.ExchangeService(ExchangeVersion.Exchange2010_SP2);
            ExchangeCredentials credentials = new WebCredentials(user, password);
            ews.setCredentials(credentials);
            ews.setUrl(new URI(url));

            Calendar bound = Calendar.getInstance();
            Date from = bound.getTime();

            bound.setTime(WpTimeUtils.midnight_in_days(days));

            Date to = bound.getTime();

            // Determine folder.
            FolderId folder_id = null;
            String folder_name = "";

            // A path with a slash or backslash names a calendar folder by display name; anything
            // else is treated as a mailbox whose default calendar is read.
            if (folder.contains("\\") || folder.contains("/"))
            {
                // The regex splits on either separator and only the last segment is kept. For
                // example acct\Team\Sprint gives folder_name "Sprint", and the earlier segments
                // play no part in the search.
                String[] path = folder.split("\\\\|\\/");

                if (path.length > 0)
                {
                    folder_name = path[path.length - 1];
                }

                // At most 100 folders are returned by this single findFolders call, and only those
                // are compared below.
                FolderView folder_view = new FolderView(100);

                // Simplify the folder results to just folder IDs and Names. No need or reuse of
                // folder data
                PropertySet object_property_set = new PropertySet(BasePropertySet.IdOnly);
                object_property_set.add(FolderSchema.DisplayName);
                folder_view.setPropertySet(object_property_set);

                // Search all folders.
                folder_view.setTraversal(FolderTraversal.Deep);

                // Only calendar allowed.
                SearchFilter search_filter  = new SearchFilter.IsEqualTo(FolderSchema.FolderClass, "IPF.Appointment");

                // Get folders.
                FindFoldersResults findFolderResults = ews.findFolders(WellKnownFolderName.Root, search_filter, folder_view);

                // The search ran deep from the mailbox root and kept only folders whose class is
                // IPF.Appointment, so every entry here is a calendar folder.
                List<Folder> folders = findFolderResults.getFolders();

                // Search folder.
                for (int i = 0; i < folders.size(); ++i)
                {
                    Folder f = folders.get(i);

                    // The match is exact and case-sensitive, and the first folder with that
                    // display name wins.
                    if (f.getDisplayName().equals(folder_name))
                    {
                        folder_id = f.getId();
                        break;
                    }
                }
            }
            else
            {
                // The whole folder string is passed to Mailbox.getMailboxFromString, selecting
                // that mailbox's well-known Calendar folder.
                folder_id = new FolderId(WellKnownFolderName.Calendar, Mailbox.getMailboxFromString(folder));
            }

            // The CalendarView spans from now to the computed midnight; both the bind and the
            // search are server calls.
            FindItemsResults<Appointment> appointments = CalendarFolder.bind(ews, folder_id).findAppointments(new CalendarView(from, to));

            // Reports the server-side total count, then appends every returned subject, not just
            // three as test_ms_ews does.
            sb.append("Could read #events: ").append(appointments.getTotalCount());

            for (Appointment appointment : appointments)
            {
                sb.append("\n  + ").append(appointment.getSubject());
            }

            if (appointments.getTotalCount() >= 3)
                sb.append("\n...");
        }
        catch (final Exception e)
        {
            // The error text follows whatever was already appended, so a failure partway through
            // the listing returns the partial listing plus the message.
            sb.append(e.getMessage());
            m_logger.error(sb.toString());
        }
        finally
        {
            // ews is still null if reading the config failed before construction, hence the guard.
            if (ews != null)
                ews.close();
        }

        return sb.toString();
    }

    /**
     * Checks a calendar through the Microsoft Graph REST API with an app-only token in four
     * stages: authenticate, confirm the user exists, resolve the calendar id, then page through a
     * calendar view and count its events. Each stage runs only when the previous request returned
     * HTTP 200. Other outcomes append a message, log it and end the check. The result is always
     * returned as text: either "Source[...]: received events: #n" or the collected error text.
     */
    private static String test_ms_graph(final JSONObject json)
    {
        String account = "";
        String calendar_id = "";
        String calendar_name = "";

        StringBuilder sb = new StringBuilder();

        // The ".default" scope requests the application permissions already granted to the client
        // registration, as the client-credentials flow requires.
        String scope = "https://graph.microsoft.com/.default";
        String secret = "";
        // Summed across all result pages of the calendar view.
        int total_count = 0;
        try
        {
            // 1. Determine account and calendar.
            String client_id = json.getString("clientId");
            String tenant_id = json.getString("tenantId");
            String client_secret = json.getString("clientSecret");
            // Decrypted before it is handed to MSAL as the client secret.
            client_secret = WpPasswords.decrypt(client_secret);

            int days = json.getInt("days");
            String cal = json.getString("calendar");

            // 2. Authenticate and connect.
            ConfidentialClientApplication.Builder cca_builder =
                    ConfidentialClientApplication.builder(
                            client_id,
                            ClientCredentialFactory.createFromSecret(client_secret));

            // The token authority is the tenant-specific login endpoint, built from the configured
            // tenant id.
            cca_builder = cca_builder.authority("https://login.microsoftonline.com/" + tenant_id + "/");

            ConfidentialClientApplication app = cca_builder.build();

            // acquireToken runs asynchronously. The token is only awaited by future.get below, and
            // a failure there surfaces as ExecutionException, caught at the end.
            CompletableFuture<IAuthenticationResult> future = app.acquireToken(
                    ClientCredentialParameters.builder(Collections.singleton(scope)).build());

            app.validateAuthority();

            IAuthenticationResult result = future.get();

            String accessToken = result.accessToken();

            // 2. Get Calendar - warmup request.
            // Determine folder name:
            if (cal.contains("\\") || cal.contains("/"))
            {
                // Example "acct/Team Cal" gives account "acct" and calendar_name "Team Cal"; any
                // middle segments are ignored. Without a separator calendar_name stays empty and
                // the account's default calendar is used.
                String[] path = cal.split("\\\\|\\/");

                account = path[0];
                calendar_name = path[path.length - 1];
            }
            else
            {
                account = cal;
            }

            // 2.1 Check account.
            String select_params = String.join(",", "displayName", "userPrincipalName");
            // The joined field list is URL-encoded, so its comma is sent as %2C.
            select_params = URLEncoder.encode(select_params, "UTF-8");

            // URLEncoder turns spaces into "+", which only means a space in query strings.
            // Replacing it gives "%20" for the path segment, e.g. "Room A" becomes "Room%20A".
            String account_path = URLEncoder.encode(account, "UTF-8").replace("+", "%20");

            URL acc_url = new URL("https://graph.microsoft.com/v1.0/users/" + account_path + "?$select=" + select_params);

            HttpURLConnection conn = (HttpURLConnection) acc_url.openConnection();

            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Accept", "application/json");

            // getResponseCode sends the request; HTTP 200 means the account exists and the token
            // may read it.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                // 2.2 Check calendar.
                select_params = String.join(",", "name", "id");
                select_params = URLEncoder.encode(select_params, "UTF-8");

                URL cal_url = null;

                // An empty calendar name selects the single default-calendar resource. A named
                // calendar needs the collection endpoint so it can be matched by name.
                if (calendar_name.equals(""))
                {
                    cal_url = new URL("https://graph.microsoft.com/v1.0/users/" + account_path + "/calendar?$select=" + select_params);
                }
                else
                {
                    cal_url = new URL("https://graph.microsoft.com/v1.0/users/" + account_path + "/calendars?$select=" + select_params);
                }

                conn = (HttpURLConnection) cal_url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                conn.setRequestProperty("Accept", "application/json");

                responseCode = conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    // Reads the whole body into one string, dropping line breaks, which the JSON
                    // parser does not need.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuilder response = new StringBuilder();

                    String inputLine;

                    while ((inputLine = reader.readLine()) != null)
                    {
                        response.append(inputLine);
                    }

                    JSONObject responseJson = new JSONObject(response.toString());

                    // Are we working with a list.
                    if (responseJson.has("value"))
                    {
                        // The collection endpoint wraps calendars in "value"; the default-calendar
                        // endpoint returns a single object, handled by the else branch.
                        JSONArray arr = responseJson.getJSONArray("value");

                        for (int i = 0, len = arr.length(); i < len; ++i)
                        {
                            JSONObject entry = arr.getJSONObject(i);

                            // Compares exact names without breaking, so if several calendars share
                            // the name the last one listed wins; no match leaves calendar_id
                            // empty.
                            if (calendar_name.equals(entry.getString("name")))
                            {
                                calendar_id = entry.getString("id");
                            }
                        }
                    }
                    else
                    {
                        calendar_id = responseJson.getString("id");
                    }
                }
                else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    // A 404 here leaves calendar_id empty, so the event query is skipped. The
                    // later not-found branch does not add a second message, because responseCode
                    // is not 200.
                    sb.append("Could not find calendar \"" + calendar_name + "\" for account \"" + account + "\"");
                    m_logger.error(sb.toString());
                }
                else
                {
                    sb.append(String.format("Connection returned HTTP code: %s with message: %s",
                            responseCode, conn.getResponseMessage()));
                    m_logger.error(sb.toString());
                }

                // Entered only once an id was read from a response; while calendar_id still holds
                // its initial empty literal the query is skipped.
                if (calendar_id != "")
                {
                    Calendar cal_from = Calendar.getInstance();
                    // The window starts the configured event-history duration before now. The
                    // value is subtracted from epoch milliseconds, so it is taken as milliseconds.
                    cal_from.setTimeInMillis(cal_from.getTimeInMillis() - Long.valueOf(WpSystemLocator.getLocator().getEventHistoryDuration()));
                    cal_from.setTimeZone(TimeZone.getTimeZone("UTC"));

                    // Both bounds are formatted in UTC with a literal Z suffix for the
                    // startDateTime and endDateTime query parameters; minute precision drops the
                    // seconds.
                    String datepattern = "yyyy-MM-dd'T'HH:mm'Z'";
                    SimpleDateFormat dataformat = new SimpleDateFormat(datepattern);
                    dataformat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    Calendar cal_till = Calendar.getInstance();
                    cal_till.setTime(WpTimeUtils.midnight_in_days(days));
                    cal_till.setTimeZone(TimeZone.getTimeZone("UTC"));

                    String cal_from_str = dataformat.format(cal_from.getTime());
                    String cal_to_str = dataformat.format(cal_till.getTime());

                    cal_from_str = URLEncoder.encode(cal_from_str, "UTF-8");
                    cal_to_str = URLEncoder.encode(cal_to_str, "UTF-8");

                    String props = String.join(",", "subject", "body", "start", "end", "organizer", "reminderMinutesBeforeStart", "sensitivity", "location", "lastModifiedDateTime");
                    props = URLEncoder.encode(props, "UTF-8");

                    // Orders results by start time; the slash is URL-encoded like the other
                    // parameters.
                    String order_by = String.join(",", "start/datetime");
                    order_by = URLEncoder.encode(order_by, "UTF-8");

                    // Query.
                    JSONObject response = new JSONObject().put("@odata.nextLink",
                            "https://graph.microsoft.com/v1.0/users/" + account_path + "/calendars/" + calendar_id + "/calendarView?startDateTime=" + cal_from_str + "&" + "endDateTime=" + cal_to_str + "&" + "$select=" + props + "&$orderby=" + order_by);

                    // The seed object holds the first calendar-view URL under "@odata.nextLink",
                    // so the first loop pass fetches it. Each page's own nextLink drives the next
                    // pass, and a page without one ends the loop. Example: pages of 10 and 4
                    // events give total_count 14.
                    while (response.has("@odata.nextLink"))
                    {
                        URL url = new URL(response.getString("@odata.nextLink"));

                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                        conn.setRequestProperty("Accept", "application/json");
                        // Asks the API to return event bodies as plain text instead of HTML.
                        conn.setRequestProperty("Prefer", "outlook.body-content-type='text'");

                        responseCode = conn.getResponseCode();

                        if (responseCode == HttpURLConnection.HTTP_OK)
                        {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                            StringBuilder response_builder = new StringBuilder();

                            String inputLine;

                            while ((inputLine = reader.readLine()) != null)
                            {
                                response_builder.append(inputLine);
                            }

                            reader.close();

                            response = new JSONObject(response_builder.toString());
                            // Counts only the entries in "value"; a page without that array throws
                            // JSONException, which is caught below.
                            total_count += response.getJSONArray("value").length();
                        }
                        else
                        {
                            // A non-200 page stops paging. Events already counted are still
                            // reported in the summary line appended after the loop.
                            sb.append(String.format("Connection returned HTTP code: %s with message: %s",
                                    responseCode, conn.getResponseMessage()));

                            m_logger.error(sb.toString());
                            break;
                        }
                    }

                    sb.append("Source[" + cal + "]: received events: #" + total_count);
                }
                else if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    // Reached when the calendar lookup returned 200 but no entry matched
                    // calendar_name.
                    sb.append("Could not find calendar \"" + calendar_name + "\" for account \"" + account + "\"");
                    m_logger.error(sb.toString());
                }
            }
            else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
            {
                // The user lookup itself returned 404, so no calendar request was made.
                sb.append("Could not find account: \"" + account + "\"");
                m_logger.error(sb.toString());
            }
            else
            {
                sb.append(String.format("Connection returned HTTP code: %s with message: %s",
                        responseCode, conn.getResponseMessage()));

                m_logger.error(sb.toString());
            }
        }
        catch (InterruptedException | ExecutionException | JSONException |IOException e)
        {
            // Runtime exceptions other than JSONException are not caught here and propagate to the
            // caller.
            sb.append(e.getMessage());
            m_logger.error(sb.toString());
        }

        return sb.toString();
    }

    /**
     * Checks mail access by opening the configured mailbox and closing it again, passing false to
     * close_mailbox. Success returns "Successful"; a failure is printed and rethrown unchanged.
     */
    private static String test_ms_aaa(final JSONObject json) throws Exception
    {
        String server = json.getString("url");
        String user = json.getString("user");
        String password = json.getString("password");

        password = WpPasswords.decrypt(password);

        MailTaskConnection connection = new MailTaskConnection(server, user, password);

        try
        {
            connection.open_mailbox();
            connection.close_mailbox(false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }

        return "Successful";
    }

    /**
     * Only checks that the configured path exists and is a directory; the directory contents are
     * not read. Success returns an empty string, and failure throws with one of two messages.
     */
    private static String test_xml(final JSONObject json) throws Exception
    {
        String path = json.getString("path");
        File xml_dir = new File(path);

        // Existence is checked first, so a missing path gets its own message rather than "Is not a
        // directory.".
        if (!xml_dir.exists())
        {
            throw new Exception("Directory does not exist.");
        }

        if (!xml_dir.isDirectory())
        {
            throw new Exception("Is not a directory.");
        }

        return "";
    }

    /**
     * Applies the same existence and directory checks as test_xml to the configured iCalendar
     * path, and returns an empty string on success.
     */
    private static String test_icalendar(final JSONObject json) throws Exception
    {
        String path = json.getString("path");
        File calendar_file = new File(path);

        if (!calendar_file.exists())
        {
            throw new Exception("Directory does not exist.");
        }

        if (!calendar_file.isDirectory())
        {
            throw new Exception("Is not a directory.");
        }

        return "";
    }

    /**
     * Fetches room data for one day from the configured timetable URL and returns the reply's room
     * map as a JSON object.
     */
    private static String test_asc_time_tables(final JSONObject json) throws Exception
    {
        String url = json.getString("url");

        String date_s = json.getString("date");
        // "date" must be three dash-separated numeric fields in year-month-day order; any other
        // input throws here or in parseInt below.
        String [] ymd = date_s.split("-");

        if (ymd.length != 3)
        {
            throw new Exception("Invalid date format.");
        }

        Calendar date = Calendar.getInstance();
        // Calendar months are zero-based, so a configured month 3 is set as 2. Only year, month
        // and day are set; the time of day stays at the current time.
        date.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));

        AscServerReply reply = new AscServerReply();
        // The trailing 0 is passed through to AscServerReply.get as is.
        reply.get(url, date.getTime(), 0);

        JSONObject r_json = new JSONObject();

        // Copies each room entry under its own key, with values put as rooms() returns them.
        for (String key : reply.rooms().keySet())
        {
            r_json.put(key, reply.rooms().get(key));
        }

        return r_json.toString();
    }

    /**
     * Queries the room-booking SOAP service in SOAP 1.2 or SOAP 1.1 form, chosen by "soap1_2", for
     * one of two commands. "get-rooms" returns a JSON array of [id, name, building] triples.
     * "get-events" returns a count and up to three subjects. A failed request throws with the data
     * object's error text, and any other command throws "Unknown command".
     */
    private static String test_dea_ems(final JSONObject json) throws Exception
    {
        String url = json.getString("url");
        String user = json.getString("user");
        String password = json.getString("password");

        password = WpPasswords.decrypt(password);

        String command = json.getString("command");
        // getBoolean throws if the key is missing, so the config must name the transport
        // explicitly.
        Boolean soap1_2 = json.getBoolean("soap1_2");

        if (command.equals("get-rooms"))
        {
            GetAllRoomsResult data = new GetAllRoomsResult();

            if (soap1_2)
            {
                DeaEmsSOAP12Request request = new DeaEmsSOAP12Request(url, user, password);

                if (request.exec(data))
                {
                    // Sorts by building ignoring case, then by room name with case. Example:
                    // buildings "b" and "A" sort as "A" then "b"; rooms in the same building fall
                    // back to name order.
                    Collections.sort(data.rooms(), new Comparator<GetAllRoomsResult.Room>()
                    {
                        public int compare(GetAllRoomsResult.Room room1, GetAllRoomsResult.Room room2)
                        {
                            int r = room1.building.compareToIgnoreCase(room2.building);

                            if (r == 0)
                                r = room1.name.compareTo(room2.name);

                            return r;
                        }
                    });

                    // Each room becomes a three-element array in the fixed order id, name,
                    // building.
                    JSONArray response = new JSONArray();

                    for (GetAllRoomsResult.Room room : data.rooms())
                    {
                        JSONArray room_j = new JSONArray();
                        room_j.put(room.id);
                        room_j.put(room.name);
                        room_j.put(room.building);

                        response.put(room_j);
                    }

                    return response.toString();
                }
                else
                {
                    throw new Exception(data.error());
                }
            }
            else // SOAP V1.1.
            {
                // Same request, sort and output as the SOAP 1.2 branch; only the request class
                // differs.
                DeaEmsSOAPRequest request = new DeaEmsSOAPRequest(url, user, password);

                if (request.exec(data))
                {
                    Collections.sort(data.rooms(), new Comparator<GetAllRoomsResult.Room>()
                    {
                        public int compare(GetAllRoomsResult.Room room1, GetAllRoomsResult.Room room2)
                        {
                            int r = room1.building.compareToIgnoreCase(room2.building);

                            if (r == 0)
                                r = room1.name.compareTo(room2.name);

                            return r;
                        }
                    });

                    JSONArray response = new JSONArray();

                    for (GetAllRoomsResult.Room room : data.rooms())
                    {
                        JSONArray room_j = new JSONArray();
                        room_j.put(room.id);
                        room_j.put(room.name);
                        room_j.put(room.building);

                        response.put(room_j);
                    }

                    return response.toString();
                }
                else
                {
                    throw new Exception(data.error());
                }
            }
        }
        else if (command.equals("get-events"))
        {
            String room_id = json.getString("room_id");
            int days = json.getInt("days");

            // Requests bookings for the room from the current moment up to the midnight returned
            // for the configured days.
            GetAllRoomBookingsResponse data = new GetAllRoomBookingsResponse(room_id, new Date(),
                    WpTimeUtils.midnight_in_days(days));

            if (soap1_2)
            {
                DeaEmsSOAP12Request request = new DeaEmsSOAP12Request(url, user, password);

                if (request.exec(data))
                {
                    StringBuilder sb = new StringBuilder();

                    List<Booking> bookings = data.bookings();
                    sb.append("Could read #events: ");
                    sb.append(bookings.size());

                    for (int i = 0; i < bookings.size() && i < 3; ++i)
                    {
                        Booking booking = bookings.get(i);
                        sb.append("\n  + ");
                        sb.append(booking.subject());
                    }

                    // As in the other checks, "..." is appended for three or more bookings,
                    // including exactly three.
                    if (bookings.size() >= 3)
                        sb.append("\n...");

                    return sb.toString();
                }
                else
                {
                    throw new Exception("Failed to read room: " + room_id + ". Error: " + data.error());
                }
            }
            else
            {
                // SOAP 1.1 counterpart of the branch above, with identical output.
                DeaEmsSOAPRequest request = new DeaEmsSOAPRequest(url, user, password);

                if (request.exec(data))
                {
                    StringBuilder sb = new StringBuilder();

                    List<Booking> bookings = data.bookings();

                    sb.append("Could read #events: ");
                    sb.append(bookings.size());

                    for (int i = 0; i < bookings.size() && i < 3; ++i)
                    {
                        Booking booking = bookings.get(i);
                        sb.append("\n  + ");
                        sb.append(booking.subject());
                    }

                    if (bookings.size() >= 3)
                        sb.append("\n...");

                    return sb.toString();
                }
                else
                {
                    throw new Exception("Failed to read room: " + room_id + ". Error: " + data.error());
                }
            }
        }

        // Reached for any command other than the two above, since both branches return or throw
        // before this point.
        throw new Exception("Unknown command: " + command);
    }

    /**
     * Downloads an iCalendar feed and reports how many events it holds and how many of them are
     * expired. The URL is stored encrypted, so it is decrypted before the download.
     */
    private static String test_google_calendar(final JSONObject json) throws Exception
    {
        String url = json.getString("url");
        url = WpPasswords.decrypt(url);

        String input = WpFileUtils.downloadFile(url, Charset.forName("UTF-8"));

        // The second argument is passed as false to CalendarFile; its meaning is defined by that
        // class.
        CalendarFile calFile = new CalendarFile(input, false);

        int n_expired = 0;

        for (CalendarEvent event : calFile.getEvents())
        {
            if (event.isExpired())
            {
                ++n_expired;
            }
        }

        // MessageFormat formats the counts with the default locale, so large numbers can gain
        // grouping separators; for example 1234 may print as "1,234".
        return MessageFormat.format("Could read {0} events.\n\n" +
                "Events expired: {1}.", calFile.getEventCount(), n_expired);
    }


    /**
     * Logs in to a JSON-RPC timetable server, requests one room's timetable for a date window,
     * logs out and reports how many entries came back. Every request is a POST to the same server
     * URL, with the school as a query parameter. The session id from authentication is sent as a
     * JSESSIONID cookie on the later calls. JSON and IO failures are not thrown: the error text is
     * collected and returned after the HTTP client is closed.
     */
    private static String testWebUntis(final JSONObject json)
    {
        StringBuilder sb = new StringBuilder();
        // ical4j's registry resolves the configured time-zone id, and the zone is then used as a
        // java.util.TimeZone for date formatting.
        TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();

        TimeZone tz= null;

        String untisServer = null;
        String filePath = "";
        String errMsg = "";
        CloseableHttpClient httpClient = null;
        try {

            tz = registry.getTimeZone(json.getString("timezone"));

            // 2. Extract the timespan.
            Calendar cal_from = Calendar.getInstance();
            // Uses the same history offset as the Graph check: the window starts that many
            // milliseconds before now.
            cal_from.setTimeInMillis(cal_from.getTimeInMillis() - Long.valueOf(WpSystemLocator.getLocator().getEventHistoryDuration()));
            cal_from.setTimeZone(tz);

            // Both bounds are rendered as yyyyMMdd in the configured zone, so near midnight the
            // day can differ from the JVM's local day.
            SimpleDateFormat dataformat = new SimpleDateFormat("yyyyMMdd");

            dataformat.setTimeZone(tz);

            Calendar cal_till = Calendar.getInstance();
            cal_till.setTime(WpTimeUtils.midnight_in_days(json.getInt("days")));
            cal_till.setTimeZone(tz);

            String cal_from_str = dataformat.format(cal_from.getTime());
            String cal_to_str = dataformat.format(cal_till.getTime());

            String room = json.getString("room");

            // The school name is URL-encoded into the query string; every request below posts to
            // this URL.
            untisServer = json.getString("server") + "?school="+ URLEncoder.encode(json.getString("school"), "UTF-8");
            filePath ="";

            // Login and extract sessionID
            {

                final JSONObject params = new JSONObject();
                params.put("user", json.getString("user"));
                params.put("password", WpPasswords.decrypt(json.getString("password")));
                params.put("client", "EXAMPLE_CLIENT");

                final JSONObject jsonRequest = new JSONObject();
                // The JSON-RPC request id is a random non-negative number sent as a string; the id
                // in the response is not checked.
                jsonRequest.put("id", Integer.toString(new Random().nextInt(Integer.MAX_VALUE)));
                jsonRequest.put("method", "authenticate");
                jsonRequest.put("params", params);
                jsonRequest.put("jsonrpc", "2.0");

                final String requestBody = jsonRequest.toString();
                // One client serves login, timetable and logout, and it is closed in finally.
                httpClient = HttpClients.createDefault();
                final HttpPost method = new HttpPost(untisServer);

                StringEntity params_auth = new StringEntity(requestBody, "UTF-8");
                params_auth.setContentType("application/json");

                method.setEntity(params_auth);

                final CloseableHttpResponse response = httpClient.execute(method);

                final int statusCode = response.getStatusLine().getStatusCode();
                // A non-200 status records the response body as the error and skips everything
                // else, including logout, since no session was obtained.
                if (statusCode != HttpStatus.SC_OK) {
                    errMsg = String.format("Connection returned HTTP code: %s with message: %s",
                            statusCode, EntityUtils.toString(response.getEntity(), "UTF-8"));
                }
                else
                {

                    final String authResponseBody = EntityUtils.toString(response.getEntity(), "UTF-8");

                    final JSONObject authResponse = new JSONObject(authResponseBody);
                    // JSON-RPC reports failure with an "error" member even under HTTP 200, so that
                    // member is checked before result.sessionId is read.
                    if (!authResponse.has("error")) {
                        final JSONObject authResponseResult = authResponse.getJSONObject("result");
                        final String sessionId = authResponseResult.getString("sessionId");

                        // Get timetable
                        // Build json request
                        // The element refers to the room (type 4) whose timetable is read, looked up by name.
                        final JSONObject element = new JSONObject();
                        element.put("id", room);
                        element.put("type", 4); // Room
                        element.put("keyType", "name");

                        final JSONObject options = new JSONObject();
                        options.put("element", element);
                        // The yyyyMMdd strings become eight-digit integers, which is the form put
                        // into the request options.
                        options.put("startDate", Integer.parseInt(cal_from_str)); //Format: yyyymmdd
                        options.put("endDate", Integer.parseInt(cal_to_str)); //Format: yyyymmdd

                        final JSONObject params_ttb = new JSONObject();
                        params_ttb.put("options", options);

                        final JSONObject jsonRequest_ttb = new JSONObject();
                        jsonRequest_ttb.put("id", Integer.toString(new Random().nextInt(Integer.MAX_VALUE)));
                        jsonRequest_ttb.put("method", "getTimetable");
                        jsonRequest_ttb.put("params", params_ttb);
                        jsonRequest_ttb.put("jsonrpc", "2.0");

                        final String requestBody_ttb = jsonRequest_ttb.toString();
                        final HttpPost ttb_req = new HttpPost(untisServer);

                        StringEntity params_ttb_body = new StringEntity(requestBody_ttb, "UTF-8");
                        params_ttb_body.setContentType("application/json");

                        ttb_req.setEntity(params_ttb_body);
                        // The session is carried by the cookie, not in the request body.
                        ttb_req.setHeader("Cookie", "JSESSIONID=" + sessionId);

                        CloseableHttpResponse ttb_response = httpClient.execute(ttb_req);

                        final int ttb_statusCode = ttb_response.getStatusLine().getStatusCode();
                        if (ttb_statusCode != HttpStatus.SC_OK)
                        {
                            errMsg = String.format("Connection returned HTTP code: %s with message: %s",
                                    ttb_statusCode, EntityUtils.toString(ttb_response.getEntity(), "UTF-8"));
                        }
                        else
                        {
                            final String calendarResponseBody = EntityUtils.toString(ttb_response.getEntity(), "UTF-8");

                            final JSONObject calendarResponse = new JSONObject(calendarResponseBody);

                            // Same "error" member check as for the authentication response.
                            if (calendarResponse.has("error"))
                            {
                                final JSONObject error = calendarResponse.getJSONObject("error");

                                // There might error message w/o code, so check first.
                                if (error.has("message"))
                                {
                                    errMsg = MessageFormat.format("Error while parsing getTimetable response: {0}",
                                            error.getString("message"));
                                }
                                else
                                {
                                    errMsg = MessageFormat.format("Error while parsing getTimetable response: {0}",
                                            "NULL - no error message returned by server");
                                }
                            }
                            else
                            {
                                /* Test ended successful. */

                                // Extract Result[] returned by getTimetable API method
                                final JSONArray result = calendarResponse.getJSONArray("result");

                                // Only the result entries are counted; their content is not
                                // inspected.
                                sb.append("Source[" + room + "]: received events: #" + result.length());

                            } // If ok.

                        } // statuscode

                        // logout, may fail.
                        {
                            // Logout is sent after the timetable request whether that request
                            // succeeded or failed; its response is neither read nor checked.
                            final JSONObject jsonRequest_logout = new JSONObject();
                            jsonRequest_logout.put("id", Integer.toString ( new Random().nextInt( Integer.MAX_VALUE ) ) );
                            jsonRequest_logout.put("method", "logout");
                            // params is put as the two-character string "{}", not as a JSON
                            // object.
                            jsonRequest_logout.put("params", "{}");
                            jsonRequest_logout.put("jsonrpc", "2.0");

                            final String requestBody_logout = jsonRequest_logout.toString();
                            final HttpPost logout_req = new HttpPost(untisServer);

                            StringEntity params_logout_body = new StringEntity(requestBody_logout, "UTF-8");
                            params_logout_body.setContentType("application/json");

                            logout_req.setEntity(params_logout_body);
                            logout_req.setHeader("Cookie", "JSESSIONID=" + sessionId);

                            httpClient.execute(logout_req);
                            // Could be logged if failed, but we do not care.
                        }

                    } // <if is error message check>
                    else
                    {
                        // Error while parsing authentication response

                        // There might error message w/o code, so check first.
                        JSONObject error = authResponse.getJSONObject("error");
                        if (error.has("message"))
                        {
                            errMsg = MessageFormat.format("Error while parsing authentication response: {0}",
                                    error.getString("message"));
                        }
                        else
                        {
                            errMsg = MessageFormat.format("Error while parsing authentication response: {0}",
                                    "NULL - no error message returned by server");
                        }
                    }


                } // Else authentication status code not 200.
            }
        }
        catch (JSONException | IOException e)
        {
            // The exception's message goes into sb; anything already collected in errMsg before
            // the exception is still appended below.
            sb.append(e.getMessage());
            m_logger.error(sb.toString());
        }
        finally
        {
            if (httpClient != null)
            {
                try
                {
                    // Closing is attempted on every path once the client exists; a failure to
                    // close is only logged.
                    httpClient.close();
                }
                catch (IOException e)
                {
                    m_logger.error(e.getMessage());
                }
            }
        }

        // errMsg is appended after the finally block. The returned text is therefore the success
        // line, the exception text, the error message, or both of the last two when an exception
        // followed a recorded error.
        if (errMsg.length() > 0)
        {
            sb.append(errMsg);
            m_logger.error(errMsg);
        }

        return sb.toString();
    }

}
