/*
 * Periodic service that, on each run, wakes every pooled dispatcher to update its statistics, and
 * at most once an hour also to read its errors. The hash of the dispatcher list only gates debug
 * logging, so per-dispatcher lines appear when the list has changed.
 */
package de.tordelia.wizepanel.upi.engine.services;

import de.tordelia.wizepanel.server.AWpRequest;
import de.tordelia.wizepanel.upi.engine.dispatchers.DispatcherPool;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetWpParamsRequester extends AWpRequest {

    private static final Logger m_logger = LogManager.getLogger(GetWpParamsRequester.class);
    private long last_geterrors_run = 0;
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long ERROR_INTERVAL = (1000 * 60 * 60);
    /**
     * Updated only in the hourly error branch, so change logging repeats on every run until the
     * next error pass.
     */
    private int last_dispatcher_list_hashcode=0;

    
    public GetWpParamsRequester(int interval) {
        super("WP-S-GetAllParams",interval);
    }

    @Override
    public void requestBody() {
        try {
            int new_hash = DispatcherPool.getPool().getDispatchers().hashCode();
            if (new_hash!=last_dispatcher_list_hashcode)
                m_logger.debug("++GETWPPARAMS");
            for (final String udi : DispatcherPool.getPool().getDispatchers()) {
                if (new_hash!=last_dispatcher_list_hashcode)
                    m_logger.debug("++"+udi);
                DispatcherPool.getPool().sendUpdateStats(udi);
            }
            if (new_hash!=last_dispatcher_list_hashcode)
                m_logger.debug("++END");
            if (System.currentTimeMillis()-last_geterrors_run>ERROR_INTERVAL) {
                if (new_hash!=last_dispatcher_list_hashcode)
                    m_logger.debug("@@GETERRORS");
                for (final String udi : DispatcherPool.getPool().getDispatchers()) {
                    if (new_hash!=last_dispatcher_list_hashcode)
                        m_logger.debug("@@"+udi);
                    DispatcherPool.getPool().sendReadErrors(udi);
                }
                if (new_hash!=last_dispatcher_list_hashcode)
                    m_logger.debug("@@END");
                last_geterrors_run = System.currentTimeMillis();
                last_dispatcher_list_hashcode = new_hash;
            }
        } catch (Throwable e) {
            m_logger.error(e);
        }
    }

}
