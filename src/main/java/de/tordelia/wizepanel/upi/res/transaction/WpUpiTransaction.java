/*
 * Looks up a transaction by id in the shared transaction manager and returns its status as plain
 * text.
 */
package de.tordelia.wizepanel.upi.res.transaction;

import de.tordelia.wizepanel.upi.engine.transactions.Entry;
import de.tordelia.wizepanel.upi.engine.transactions.TransactionManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Provides the REST interface for:
 * /transaction/{transaction_id}
 * GET     status of a transaction
 */

@Path ( "transaction/{transaction_id}" )
public class WpUpiTransaction
	{
	@GET
	@Produces ( MediaType.TEXT_PLAIN )
	public String getTransactionStatus ( @PathParam ( "transaction_id") String transactionId )
		{
		Entry job;
		job = TransactionManager.getManager ().getJob ( transactionId );
		// An unknown id is reported as 500 with the fixed body "unknown-transaction", not as 404.
		if ( job == null )
			{
			Response r = Response.status ( Status.INTERNAL_SERVER_ERROR ).entity ("unknown-transaction").type ( MediaType.TEXT_PLAIN ).build ();
			throw new WebApplicationException ( r );
			}
		return job.getStatusAsString ();
		}
	}
