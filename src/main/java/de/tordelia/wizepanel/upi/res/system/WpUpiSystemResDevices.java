/*
 * Returns the data proxy's string listing of dispatchers as plain text for a GET on
 * system/devices, with no router filter.
 */
package de.tordelia.wizepanel.upi.res.system;

import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("system/devices")
public class WpUpiSystemResDevices
{
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String getDevices()
	{
		return new WpUpiServerDataProxy().getDispatchers();
	}
}
