/*
 * Periodic service, named WP-S-DatabaseCleanup and run at the given interval, whose body only
 * calls the TransactionManager cleanup.
 */
package de.tordelia.wizepanel.upi.engine.services;

import de.tordelia.wizepanel.server.AWpRequest;
import de.tordelia.wizepanel.upi.engine.transactions.TransactionManager;

public class CleanupDatabase extends AWpRequest {

    
    public CleanupDatabase(int interval) {
        super("WP-S-DatabaseCleanup",interval);
    }

    @Override
    public void requestBody() {
        TransactionManager.getManager().cleanup();
    }

}
