/*
 * Returns the toString text of the license manager singleton as the plain-text response to a GET
 * on system/license.
 */
package de.tordelia.wizepanel.upi.res.system;

import de.tordelia.wizepanel.core.license.LicenseManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("system/license")
public class WpUpiSystemResLicense
{
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String getSystemVersion()
	{
		return LicenseManager.getManager().toString();
	}
}
