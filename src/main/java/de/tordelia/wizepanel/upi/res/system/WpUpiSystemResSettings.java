/*
 * Collects every property of two locator enums into one JSON object and returns it as text
 * indented by four spaces.
 */
package de.tordelia.wizepanel.upi.res.system;

import de.tordelia.wizepanel.core.locator.WpSystemLocator.WpSystemLocatorPropType;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator.WpUpiServerLocatorPropType;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

@Path("system/settings")
public class WpUpiSystemResSettings
{
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String getSettings()
	{
		try
		{
			JSONObject settings = new JSONObject();
			for (WpSystemLocatorPropType pt : WpSystemLocatorPropType.values())
				settings.put(pt.getName(), pt.getValue());
			// Both enums write into the same object, so a name present in both keeps this second
			// enum's value, because it is put last.
			for (WpUpiServerLocatorPropType pt : WpUpiServerLocatorPropType.values())
				settings.put(pt.getName(), pt.getValue());
			return settings.toString(4);
		}
		catch (JSONException e)
		{
		}
		// Reached only when a put throws a JSONException, which is swallowed, so the response is
		// an empty string.
		return "";
	}
}
