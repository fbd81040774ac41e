/*
 * Returns the dynamic routing string from the dispatcher pool singleton as JSON, reading the pool
 * directly rather than going through the data proxy.
 */
package de.tordelia.wizepanel.upi.res.system;

import de.tordelia.wizepanel.upi.engine.dispatchers.DispatcherPool;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("system/dynrouting")
public class WpUpiSystemResDynamicRouting
{
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String get()
	{
		return DispatcherPool.getPool().getDynamicRouting();
	}
}
