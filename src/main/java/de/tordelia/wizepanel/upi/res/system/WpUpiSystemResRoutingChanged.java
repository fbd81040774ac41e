/*
 * Answers whether the system routing matches a checksum the client passes as a query parameter.
 * The data proxy produces the answer, and its hashing, JSON and encoding exceptions are left to
 * the runtime.
 */
package de.tordelia.wizepanel.upi.res.system;

import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;

@Path("system/routing_changed")
public class WpUpiSystemResRoutingChanged
{
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Consumes(MediaType.TEXT_PLAIN)
	public String getSystemRoutingChanged(@DefaultValue("") @QueryParam("checksum") String checksum) throws NoSuchAlgorithmException, JSONException, UnsupportedEncodingException
	{
		return new WpUpiServerDataProxy().getSystemRoutingChanged(checksum);
	}
}
