/*
 * Answers a GET on a target's parameter list with the plain-text parameter listing that the server
 * data proxy returns for that target id.
 */
package de.tordelia.wizepanel.upi.res.target;

import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Provides the REST interface for:
 * /target/{target_id}/params
 * GET     available runtime parameters (name/values)
 */

@Path ( "target/{target_id}/params" )
public class WpUpiTargetResParams
	{
	@GET
	@Produces ( MediaType.TEXT_PLAIN )
	public String get ( @PathParam ( "target_id" ) int targetId )
		{
		return new WpUpiServerDataProxy ().getWizepanelParams ( targetId );
		}
	}
