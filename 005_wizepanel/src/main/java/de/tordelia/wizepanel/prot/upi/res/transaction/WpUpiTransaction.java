/*
 * Serves a JAX-RS GET endpoint that looks up a transaction by the id in the path through the
 * shared TransactionManager and returns its status as plain text.
 */
package de.tordelia.wizepanel.prot.upi.res.transaction;

import de.tordelia.wizepanel.prot.upi.engine.transactions.Entry;
import de.tordelia.wizepanel.prot.upi.engine.transactions.TransactionManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path("transaction/{transaction_id}")
public class WpUpiTransaction {

    @GET @Produces("text/plain")
    public String getTransactionStatus(
            @PathParam("transaction_id") String transaction_id
    ) {
        Entry job = TransactionManager.getManager().getJob(transaction_id);

        // An id with no matching job returns the literal body "unknown-transaction" rather than an
        // error status.
        if (job == null)
            return "unknown-transaction";

        return job.getStatusAsString();
    }

}
