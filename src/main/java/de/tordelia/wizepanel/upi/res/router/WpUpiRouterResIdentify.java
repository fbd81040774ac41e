/*
 * Forwards the PUT body for a router's identify path, together with the router id from the URL, to
 * a new data proxy and returns its reply as plain text.
 */
package de.tordelia.wizepanel.upi.res.router;

import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("router/{router_id}/identify")
public class WpUpiRouterResIdentify
{
	@PUT
	@Produces(MediaType.TEXT_PLAIN)
	public String identify(@PathParam("router_id") String router_id, String payload)
	{
		return new WpUpiServerDataProxy().dispatcherIdentify(router_id, payload);
	}
}
