/*
 * Serves single named parameters under a router's params path. GET accepts only lastseen and
 * debug, and PUT accepts only timezone. Any other name ends in a 404 whose body is the
 * unknown-method error code name. Names are matched case-sensitively with equals.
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

@Path("router/{router_id}/params/{param_name}")
public class WpUpiRouterResParamsMore
{
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String get(@PathParam("router_id") String routerID, @PathParam("param_name") String paramName)
	{
		// lastseen fetches the whole params object and returns only its last-seen value, turned
		// into text with String.valueOf.
		if (paramName.equals("lastseen"))
			return String.valueOf(new WpUpiServerDataProxy().getDispatcherParams(routerID).getLastSeen());
		if (paramName.equals("debug"))
			return new WpUpiServerDataProxy().getDispatcherDebug(routerID);
		throw new WebApplicationException(Response.status(Status.NOT_FOUND).entity(
				ErrorCodes.WP_SERV_UNKNOWN_METHOD.name()).type(MediaType.TEXT_PLAIN).build());
	}
	
	@PUT
	@Produces(MediaType.TEXT_PLAIN)
	public String put(@PathParam("router_id") String routerID, @PathParam("param_name") String paramName, String reqData)
	{
		try
		{
			// Only the proxy call is inside the try, so a failure while setting the timezone gives
			// a 500 carrying the exception message, while an unrecognised name skips the try and
			// reaches the 404 below.
			if (paramName.equals("timezone"))
				return new WpUpiServerDataProxy().setDispatcherTimeZone(routerID, reqData);
		}
		catch (Exception e)
		{
			throw new WebApplicationException(Response.status(Status.INTERNAL_SERVER_ERROR).entity(
					e.getMessage()).type(MediaType.TEXT_PLAIN).build());
		}
		throw new WebApplicationException(Response.status(Status.NOT_FOUND).entity(
					ErrorCodes.WP_SERV_UNKNOWN_METHOD.name()).type(MediaType.TEXT_PLAIN).build());
	}
}
