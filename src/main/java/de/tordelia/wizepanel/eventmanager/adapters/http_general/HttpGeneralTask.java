/*
 * Reads the whole reply of the adapter's server URL and parses it as a JSON array of objects. Each
 * object names its target ("target_name", or else "name") and carries a "placeholders" object.
 * Each entry whose target is listed in the adapter becomes a CalendarContent with HTML stripped
 * from every placeholder value. Connection and parse failures become adapter errors, while missing
 * or unlisted targets become warnings and the entry is skipped.
 */
package de.tordelia.wizepanel.eventmanager.adapters.http_general;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.adapters.AbstractAdapterConfiguration;
import de.tordelia.wizepanel.core.adapters.HttpGeneralAdapter;
import de.tordelia.wizepanel.eventmanager.EventScheduler;
import de.tordelia.wizepanel.eventmanager.adapters.AdapterJob;
import de.tordelia.wizepanel.eventmanager.content.CalendarContent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpGeneralTask extends AdapterJob
{
	private final HttpGeneralAdapter cfg;
	private final List<String> rooms;


	public HttpGeneralTask(Logger _logger, AbstractAdapterConfiguration _cfg_, EventScheduler _parent)
	{
		super(_logger, _cfg_, _parent);

		this.cfg = (HttpGeneralAdapter) _cfg_;
		this.rooms = _cfg_.targets();
	}


	@Override
	public void singleRun()
	{
			final StringBuilder sb = new StringBuilder();
			try {

				final URL url = new URL(cfg.server());
				final URLConnection conn = url.openConnection();
				// Get the response
				try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
					String line;
					// readLine drops line breaks, so the lines are joined with no separator; JSON
					// text parses the same either way.
					while ((line = rd.readLine()) != null)
						sb.append(line);
				}
			} catch (Exception ex) {
				final String title = MessageFormat.format("Could not connect to the server: {0}", ex.getMessage());
				this.addAdapterError(title);
				// Returning here keeps a failed or partial reply from being parsed.
				return;
			}

			try {
				final JSONArray arr = new JSONArray(sb.toString());
				logger.debug("INPUT: " + sb);
				for (int i = 0; i < arr.length(); i++) {
					final JSONObject obj = arr.getJSONObject(i);

					/*
					 * {"target_name":"target1",
					 * "placeholders":
					 * {
					 * "TITLE": "Test Title",
					 *"EVENT_TITLE": "Event Title",
					 *"DATE":"10.12.2013",
					 *"TIME_FROM":"18:00",
					 *"TIME_TO":"21:00",
					 *"LOCATION":"Hall"
					 * }}
					 */
					String target_name = null;
					// "target_name" takes precedence when both keys are present.
					if (obj.has("target_name"))
						target_name = obj.getString("target_name");
					else if (obj.has("name"))
						target_name = obj.getString("name");

					if (target_name == null) {
						addAdapterWarning("No target specified");
						continue;
					}

					if (!rooms.contains(target_name)) {
						addAdapterWarning("Target not specified in adapter: " + target_name);
						continue;
					}

					// A missing "placeholders" key throws JSONException. The handler below catches
					// it and ends the loop, so later entries are dropped while earlier ones stay
					// published.
					final JSONObject placeholders_ = obj.getJSONObject("placeholders");
					Map<String, String> placeholders = new HashMap<String, String>();
					// getNames returns null for an empty object
					final String[] names = JSONObject.getNames(placeholders_);
					if (names != null)
					for (String ph_ : names)
					{
						placeholders.put(ph_, PrettyPrinter.stripHTML(placeholders_.getString(ph_)));
					}

					CalendarContent evt = new CalendarContent(target_name, cfg.getName(), placeholders);
					// Called once for each valid entry in the array.
					setAdapterContent(evt);
				}
			} catch (JSONException ex) {
				final String title = MessageFormat.format("Could not parse server reply: {0}", ex.getMessage());
				this.addAdapterError(title);
			}
	}
}
