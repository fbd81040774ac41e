/*
 * Periodic service that, on each run, asks every pooled dispatcher to refresh its job states.
 * Debug lines appear only when the hash of the dispatcher list differs from the previous run's,
 * which is recorded at the end of each run.
 */
package de.tordelia.wizepanel.upi.engine.services;

import de.tordelia.wizepanel.server.AWpRequest;
import de.tordelia.wizepanel.upi.engine.dispatchers.DispatcherPool;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateJobStatus extends AWpRequest {

    private static final Logger m_logger = LogManager.getLogger(UpdateJobStatus.class);
    private int last_dispatcher_list_hashcode=0;

    
    public UpdateJobStatus(int interval) {
        super("WP-S-UpdateJobs",interval);
    }

    @Override
    public void requestBody() {
        try {
            int new_hash = DispatcherPool.getPool().getDispatchers().hashCode();
            if (new_hash!=last_dispatcher_list_hashcode)
                m_logger.debug("##UPDATEJOBS");
            for (final String udi : DispatcherPool.getPool().getDispatchers()) {
                if (new_hash!=last_dispatcher_list_hashcode)
                    m_logger.debug("##"+udi);
                DispatcherPool.getPool().sendUpdateJobs(udi);
            }
            if (new_hash!=last_dispatcher_list_hashcode)
                m_logger.debug("##END");
            last_dispatcher_list_hashcode = new_hash;
        } catch (Throwable e) {
            m_logger.fatal("RAGNAROK", e);
        }
    }

}
