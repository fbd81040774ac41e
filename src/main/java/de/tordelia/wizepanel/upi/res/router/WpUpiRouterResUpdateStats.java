/*
 * Returns the router's dispatcher update statistics as plain text from the data proxy; a
 * JSONException is declared rather than caught, so the JAX-RS runtime handles it.
 */
package de.tordelia.wizepanel.upi.res.router;

import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;

@Path("router/{router_id}/updatestats")
public class WpUpiRouterResUpdateStats
{
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String get(@PathParam("router_id") String routerID) throws JSONException
	{
		return new WpUpiServerDataProxy().getDispatcherUpdateStats(routerID);
	}
}
