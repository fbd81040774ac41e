/*
 * Reads and replaces the system routing. GET goes through the data proxy and returns JSON. PUT
 * hands the raw body to the dispatcher pool singleton, so reads and writes take different paths.
 */
package de.tordelia.wizepanel.upi.res.system;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.upi.engine.dispatchers.DispatcherPool;
import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("system/routing")
public class WpUpiSystemResRouting
{
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getSystemRouting()
	{
		return new WpUpiServerDataProxy().getSystemRouting();
	}

	@PUT
	public String put(String data)
	{
		try
		{
			return DispatcherPool.getPool().setRouting(data);
		}
		catch (WizePanelExceptions e)
		{
			// A pool error becomes a 500 whose plain-text body is the exception's error name.
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(
					e.getErrorName()).type(MediaType.TEXT_PLAIN).build());
		}
	}
}
