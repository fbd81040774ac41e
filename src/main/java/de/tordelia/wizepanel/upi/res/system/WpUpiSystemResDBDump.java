/*
 * Has the transaction manager dump its database into a file named db.dump, resolved against the
 * process working directory, and returns that absolute path as the response.
 */
package de.tordelia.wizepanel.upi.res.system;

import de.tordelia.wizepanel.upi.engine.transactions.TransactionManager;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("system/db/dump")
public class WpUpiSystemResDBDump
{
	@GET
	public String get()
	{
		File db_dump = new File("db.dump");
		TransactionManager.getManager().dump_to_file(db_dump.getAbsolutePath());
		return db_dump.getAbsolutePath();
	}
}
