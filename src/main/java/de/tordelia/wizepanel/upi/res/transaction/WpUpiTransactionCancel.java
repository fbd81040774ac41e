/*
 * Handles PUT on a transaction's cancel path by passing the path id, kept as a string, straight to
 * WpUpiServerDataProxy.cancelTransaction and returning its text reply to the client.
 */
package de.tordelia.wizepanel.upi.res.transaction;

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
 * /transaction/{transaction_id}/cancel
 * PUT     cancels a transaction; returns the id of the cancel job
 */

@Path ( "transaction/{transaction_id}/cancel" )
public class WpUpiTransactionCancel
	{
	@PUT
	@Produces ( MediaType.TEXT_PLAIN )
	public String cancel ( @PathParam ( "transaction_id") String transactionId ) throws Exception
		{
		try
			{
			return new WpUpiServerDataProxy ().cancelTransaction ( transactionId );
			}
		catch ( Exception e )
			{
			// Every exception becomes a 500 with the exception message as a plain-text body,
			// including a WebApplicationException thrown by the proxy.
			Response r = Response.status ( Status.INTERNAL_SERVER_ERROR ).entity ( e.getMessage ()).type ( MediaType.TEXT_PLAIN ).build ();
			throw new WebApplicationException ( r );
			}
		}
	}
