/*
 * Posts SOAP requests to a configured Exchange endpoint over HTTP, turns replies into EWSResponse
 * objects, and builds calendar event lists for a folder. get_events sends one find-items request
 * for the folder and time window, then one get-item request for each item returned to fetch the
 * full event. response_cache maps raw reply text to its parsed response. For each folder id the
 * last find-items response and the event list built from it are kept, so an equal response returns
 * the earlier list without any get-item calls. Each makeRequest installs a JVM-wide Authenticator
 * and cookie handler.
 */
package de.tordelia.wizepanel.eventmanager.adapters.ms_ews;

import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSCalendarEvent;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSItemBase;
import de.tordelia.wizepanel.eventmanager.adapters.ms_ews.types.EWSUTCTime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExchangeService
{
    private final static Logger m_logger = LogManager.getLogger(ExchangeService.class);

    private final String host;
    private final String username;
    private final String password;

    /**
     * The last find-items response for each folder id, compared with equals on the next call.
     */
    private final Map<String, EWSResponse> last_folder_items = new HashMap<String, EWSResponse>();
    /**
     * The events built from the response in last_folder_items for the same folder id.
     */
    private final Map<String, List<EWSCalendarEvent>> cached_folder_reply = new HashMap<String, List<EWSCalendarEvent>>();

    /**
     * Parsed replies keyed by the raw reply text. An identical reply returns the same
     * EWSResponse instance. Only the MAX_CACHED_REPLIES replies used last are kept.
     */
    private static final int MAX_CACHED_REPLIES = 1000;
    /**
     * The third constructor argument selects access order, so each get moves an entry to the end.
     * removeEldestEntry then drops the least recently read reply once more than 1000 are held.
     */
    private final Map<String, EWSResponse> response_cache = new LinkedHashMap<String, EWSResponse>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, EWSResponse> eldest)
        {
            return size() > MAX_CACHED_REPLIES;
        }
    };

    public ExchangeService(final String host, final String username, final String password)
    {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    public EWSResponse makeRequest(final SOAPRequest request)
            throws MalformedURLException, ProtocolException, IOException
    {
        // Both defaults are process-wide and replaced on every call, so they affect every other
        // HttpURLConnection in the JVM.
        setAuthenticator();
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        // host must be a full endpoint URL. The same string gives the domain that the
        // Authenticator checks against.
        final HttpURLConnection conn = (HttpURLConnection) new URL(host).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-type", "text/xml; charset=utf-8");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setDefaultUseCaches(false);
        conn.setUseCaches(false);

        // Formatting is disabled here, so the request is logged as one unindented string.
        m_logger.debug("REQUEST: " + formatXML(request.getMessage(), false));

        // Closing the writer closes the connection's output stream, which completes the request
        // body before the response code is read.
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"), true))
        {
            pw.print(request.getMessage());
            pw.flush();
        }

        try
        {
            // Any status other than 200 is raised as a ProtocolException. The finally block still
            // disconnects.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                final String msg = String.format("Connection error: %1$s - %2$s",
                        conn.getResponseCode(), conn.getResponseMessage());
                m_logger.error(msg);
                throw new ProtocolException(msg);
            }

            final StringBuilder buff = new StringBuilder();

            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")))
            {
                String line;

                // readLine drops line breaks, so both the cache key and the parser see the lines joined
                // together.
                while ((line = br.readLine()) != null)
                {
                    buff.append(line);
                }
            }

            final String reply = buff.toString();

            // A byte-for-byte identical reply returns the very same EWSResponse instance, so
            // folder comparisons in get_events_SP1_raw see it as equal.
            if (response_cache.containsKey(reply))
            {
                m_logger.debug("REPLY: NOT CHANGED");
                return response_cache.get(reply);
            }

            final EWSResponse response = new EWSResponse(buff.toString());
            // Error replies are thrown before being cached, so the same reply is parsed again on
            // the next request.
            if (response.hasError())
            {
                throw new ProtocolException(response.getResponseCode() + " [" + response.getResponseMessage() + "]");
            }

            response_cache.put(reply, response);

            m_logger.debug("REPLY: " + formatXML(buff.toString(), false));

            return response;
        }
        finally
        {
            conn.disconnect();
            try
            {
                // An IOException from this close is ignored, so cleanup never hides the result or
                // the exception already raised.
                conn.getInputStream().close();
            }
            catch (final IOException e)
            {
            }
        }
    }

    private void setAuthenticator()
    {
        Authenticator.setDefault(new Authenticator()
        {
            @Override
            protected PasswordAuthentication getPasswordAuthentication()
            {
                // Proxy challenges read the <protocol>.proxy* system properties, falling back to
                // http.proxyHost and http.proxyPort. Credentials are returned only if the
                // requesting host and port match. Server challenges from the endpoint host get the
                // configured user and password.
                if (getRequestorType() == RequestorType.PROXY)
                {
                    final String prot = getRequestingProtocol().toLowerCase();

                    final String host = System.getProperty(prot + ".proxyHost",
                            System.getProperty("http.proxyHost"));
                    final String port = System.getProperty(prot + ".proxyPort",
                            System.getProperty("http.proxyPort"));
                    final String user = System.getProperty(prot + ".proxyUser");
                    final String password = System.getProperty(prot + ".proxyPassword");

                    // Proxy credentials need both port and password properties. The user property
                    // may be absent and is then passed as null.
                    if (port != null && password != null && getRequestingHost().equalsIgnoreCase(host)
                            && Integer.parseInt(port) == getRequestingPort())
                    {
                        return new PasswordAuthentication(user, password.toCharArray());
                    }
                    return null;
                }

                final String domain = ExchangeService.this.getDomain();
                // Server credentials are only offered to the endpoint's own host, matched
                // case-insensitively. When host is not a valid URL, no credentials are offered.
                if (domain == null || !domain.equalsIgnoreCase(getRequestingHost()))
                {
                    return null;
                }

                return new PasswordAuthentication(username, password.toCharArray());
            }
        });
    }

    /**
     * Returns only the host part of the configured URL, or null when it cannot be parsed.
     */
    public String getDomain()
    {
        try
        {
            return new URL(host).getHost();
        }
        catch (final MalformedURLException e)
        {
        }

        return null;
    }

    /**
     * Returns xml unchanged unless enable is true. When it is, tags are split at "><" and indented
     * by one tab per open element, so "<a><b/></a>" becomes "<a>", "\t<b/>", "</a>" on separate
     * lines.
     */
    private String formatXML(final String xml, final boolean enable)
    {
        if (enable == true)
        {
            final String[] tokens = xml.replaceAll("><", ">\n<").split("\\n");
            String out_xml = "";
            String tabs = "";

            for (final String line : tokens)
            {
                boolean no_inc = false;

                if (enable && line.contains("</") && tabs.length() > 0)
                {
                    tabs = tabs.substring(1);
                    no_inc = true;
                }

                out_xml += tabs + line + "\n";

                if (enable && no_inc == false && !line.contains("/>"))
                {
                    tabs += "\t";
                }
            }

            return out_xml;
        }

        return xml;
    }

    /**
     * Logs the original exception and rethrows a plain Exception whose message holds the class
     * name and text. Callers see no specific exception type.
     */
    public List<EWSCalendarEvent> get_events(final String id, final EWSUTCTime start, final EWSUTCTime to)
            throws Exception
    {
        try
        {
            return get_events_SP1_raw(this, id, start, to);
        }
        catch (final Exception e)
        {
            m_logger.error("Bad", e);
            throw new Exception(e.getClass().getName() + ": " + e.getMessage());
        }
    }

    private List<EWSCalendarEvent> get_events_SP1_raw(final ExchangeService service, final String id,
            final EWSUTCTime start, final EWSUTCTime to)
            throws MalformedURLException, ProtocolException, IOException
    {
        // Moves the end of the window 60000 ms (one minute) later before the find-items request is
        // built.
        final EWSUTCTime _end_date = to.addMillis(1 * 1000 * 60);

        final EWSResponse response = service.makeRequest(
                new SOAPRequest(
                        ExchangeUtils.get_find_items_SP1_request(id, true, start, _end_date, true),
                        true));

        // Works because makeRequest returns the cached instance for an identical reply. A
        // different reply that holds equal items also counts as unchanged.
        if (last_folder_items.containsKey(id) && last_folder_items.get(id).equals(response))
        {
            return cached_folder_reply.get(id);
        }
        final List<EWSCalendarEvent> evs = new ArrayList<EWSCalendarEvent>();

        for (final EWSItemBase item : response.getItems())
        {
            // Every item in a find-items reply is assumed to be a calendar event. Any other type
            // throws ClassCastException, which get_events then wraps.
            final EWSCalendarEvent evi = (EWSCalendarEvent) item;

            final EWSResponse resp = service.makeRequest(
                    new SOAPRequest(
                            ExchangeUtils.get_getitem_SP1_request(evi.getId(), evi.getChangeKey(), true),
                            true));

            for (final EWSItemBase evb : resp.getItems())
            {
                evs.add((EWSCalendarEvent) evb);
            }
        }

        // Both caches are updated only after every get-item request has succeeded. A failure
        // part-way leaves the previous folder state in place.
        last_folder_items.put(id, response);
        cached_folder_reply.put(id, evs);
        return evs;
    }
}
