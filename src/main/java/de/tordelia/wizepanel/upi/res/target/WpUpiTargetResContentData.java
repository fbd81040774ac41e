package de.tordelia.wizepanel.upi.res.target;

import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Provides the REST interface for:
 * /target/{target_id}/contents/data
 * PUT     send data (JSON: data file path, or base64 with "type":"base64" and the
 *         param_type of the data); returns the transaction id
 */

@Path ( "target/{target_id}/contents/data" )
public class WpUpiTargetResContentData
	{
	@PUT
	@Produces ( MediaType.TEXT_PLAIN )
	public String put ( @PathParam ( "target_id" ) int targetId, String payload )
		{
		try
			{
			return new WpUpiServerDataProxy ().setWizepanelData ( targetId, payload );
			}
		catch ( WebApplicationException e )
			{
			throw e;
			}
		catch ( Exception e )
			{
			Response r = Response.status ( Status.INTERNAL_SERVER_ERROR ).entity ( e.getMessage ()).type ( MediaType.TEXT_PLAIN ).build ();
			throw new WebApplicationException ( r );
			}
		}
	}
