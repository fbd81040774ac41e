/*
 * Exposes a router's dispatcher address over HTTP. PUT passes the raw request body to a new data
 * proxy, which stores it, and returns the proxy's plain-text reply. GET returns the proxy's JSON
 * for the same router id. No state is kept between calls.
 */
package de.tordelia.wizepanel.upi.res.router;

import de.tordelia.wizepanel.core.WizePanelExceptions.ErrorCodes;
import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONException;

@Path("router/{router_id}/address")
public class WpUpiRouterResAddress
{
	@PUT
	@Produces(MediaType.TEXT_PLAIN)
	public String put(@PathParam("router_id") String routerID, String address)
	{
		try
		{
			return new WpUpiServerDataProxy().setDispatcherAddress(routerID, address);
		}
		catch (JSONException e)
		{
			// A JSON failure while storing becomes a 500 whose plain-text body is the invalid-data
			// error code name rather than the exception message.
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(
					ErrorCodes.WP_SERV_INVALID_DATA.name()).type(MediaType.TEXT_PLAIN).build());
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String get(@PathParam("router_id") String routerID) throws JSONException
	{
		return new WpUpiServerDataProxy().getDispatcherAddress(routerID);
	}
}
