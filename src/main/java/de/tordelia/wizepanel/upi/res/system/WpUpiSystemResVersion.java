/*
 * Answers GET on system/version with a version string fixed in this class, not read from any build
 * data.
 */
package de.tordelia.wizepanel.upi.res.system;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("system/version")
public class WpUpiSystemResVersion
{
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String getSystemVersion()
	{
		return "2.0";
	}
}
