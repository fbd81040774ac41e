/*
 * Returns the database statistics string from the transaction manager singleton, declared as JSON,
 * for a GET on system/db/stats.
 */
package de.tordelia.wizepanel.upi.res.system;

import de.tordelia.wizepanel.upi.engine.transactions.TransactionManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("system/db/stats")
public class WpUpiSystemResDBStats
{
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String get()
	{
		return TransactionManager.getManager().db_stats();
	}
}
