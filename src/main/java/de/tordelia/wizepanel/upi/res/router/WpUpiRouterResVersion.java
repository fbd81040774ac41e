/*
 * Returns the dispatcher version text for the router id in the path, taken directly from a data
 * proxy created for this request.
 */
package de.tordelia.wizepanel.upi.res.router;

import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("router/{router_id}/version")
public class WpUpiRouterResVersion
{
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String getRouterVersion(@PathParam("router_id") String router_id)
	{
		return new WpUpiServerDataProxy().getDispatcherVersion(router_id);
	}
}
