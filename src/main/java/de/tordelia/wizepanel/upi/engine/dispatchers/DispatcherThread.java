/*
 * One worker thread per dispatcher. It sleeps on a queue until woken, then calls single_run
 * repeatedly until that returns false or the thread is told to stop. Each pass handles cancel
 * requests, recovers a DEAD dispatcher by reading its version (which may swap the
 * DispatcherActions implementation), runs critical jobs, then panel registration and pending
 * system jobs, and finally one ordinary job. process_job maps each job's reply or exception onto a
 * job status and a thread status (DEAD or WAITING), which later passes act on. Public methods such
 * as updateJobs set a flag and wake the thread, and setStatus mirrors every status change into
 * both the local dispatcher copy and the WpDataManager record.
 */
package de.tordelia.wizepanel.upi.engine.dispatchers;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WizePanelFatalException;
import de.tordelia.wizepanel.prot.basic.Version;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.upi.engine.transactions.Entry;
import de.tordelia.wizepanel.upi.engine.transactions.TransactionManager;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DispatcherThread extends Thread {
    private static final Logger logger = LogManager.getLogger(DispatcherThread.class);
    private class BadParameters extends WizePanelExceptions {
        private static final long serialVersionUID = 1L;
    }

    public static enum Status {
        DEAD, RUNNING, WAITING, THREAD_TERMINATED
    }
    
    /**
     * Wake-up queue whose values are ignored: any entry only tells run() there is work.
     */
    private final BlockingQueue<Integer> fifo = new LinkedBlockingQueue<Integer>();
    private final DispatcherItemType dispatcher;
    /**
     * Loop flag for run() and single_run(); volatile because terminate() clears it from another
     * thread.
     */
    private volatile boolean do_run = true;
    /**
     * Read from other threads through getStatus; written only through setStatus, which never
     * leaves THREAD_TERMINATED.
     */
    private volatile Status status = Status.DEAD;
    private DispatcherActions dispatcher_actions;
    private Version current_version = null;
    
    /**
     * Shared by two cases: failed version reads while DEAD and failed job kills while terminating
     * both count toward this limit.
     */
    private static final int MAX_DEAD_COUNTER = 3;
    private int dead_counter = 0;
    
    private long debug_good = 0;
    private long debug_bad = 0;
    /**
     * Pending-work flags start true, so the first RUNNING pass registers panels and runs every
     * system job; each is cleared only after its call succeeds.
     */
    private boolean do_register_panels = true;
    private boolean do_update_jobs = true;
    private boolean do_update_stats = true;
    private boolean do_read_errors = true;

    public DispatcherThread(final DispatcherItemType dp) {
        // A private copy is kept; status and version are written both here and to the
        // WpDataManager record found by the same id.
        dispatcher = new DispatcherItemType(dp);
        update_thread_name();
        setStatus(Status.DEAD);
    }
    
    
    public DispatcherItemType getDispatcherData() {
        return dispatcher;
    }

    @Override
    public void run() {
        // The first actions object has fast mode off; get_version replaces it once the dispatcher
        // reports a different major protocol version.
        dispatcher_actions = new DispatcherActions(dispatcher, false, logger);
        while (do_run) {
            try {
                try {
                    // Blocks until wakeMeUp adds an entry; an interrupt here, as sent by
                    // terminate(true), ends the thread.
                    fifo.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                // Extra wake-ups queued meanwhile are dropped, and the following single_run loop
                // handles whatever they asked for.
                fifo.clear();
                while (do_run && single_run()) ;
            } catch (Exception e) {
                // After any exception the thread falls back to waiting on the queue, so nothing
                // more happens until the next wake-up.
                logger.fatal("RAGNAROK", e);
            }
        }
    }
    

    /**
     * Performs one step and returns true when another step should follow immediately, or false
     * when no job is left (run() then waits) or the thread is ending.
     */
    public boolean single_run() throws WizePanelExceptions {
        if (status!=Status.RUNNING)
            logger.debug("status: "+status.name());
        // The kill is retried on each pass; the third failure counted in dead_counter stops the
        // loop, as does the first success.
        if (status==Status.THREAD_TERMINATED) {
            try {
                dispatcher_actions.kill_all_dispatcher_jobs();
                do_run = false;
            } catch (WizePanelExceptions we) {
                ++dead_counter;
                if (dead_counter >= MAX_DEAD_COUNTER)
                    do_run = false;
            }
            return do_run;
        }
        // A cancel job's command data names its target: a missing target marks the cancel job
        // ERROR, while a target still ON_SERVER becomes CANCELLED and the cancel job FINISHED;
        // anything else is left for a later pass.
        List<Entry> cancel_jobs = TransactionManager.getManager().getAllCancelJobs(dispatcher.getId());
        if (cancel_jobs!=null)
            for (Entry cj : cancel_jobs) {
                Entry pj = TransactionManager.getManager().getJob(cj.getCommandData());
                if (pj==null) {
                    TransactionManager.getManager().setJobStatus(cj, Entry.STATUS.ERROR);
                } else 
                if (pj.getStatus()==Entry.STATUS.ON_SERVER.id) {
                    TransactionManager.getManager().setJobStatus(pj, Entry.STATUS.CANCELLED);
                    TransactionManager.getManager().setJobStatus(cj, Entry.STATUS.FINISHED);
                }
        }
        // Version reads are retried every 10 s; once three have failed, each further failure also
        // checks whether WpDataManager still lists this dispatcher, and the dispatcher is dropped
        // from the pool only if it does not.
        if (status==Status.DEAD) {
            if (!get_version()) {
                ++dead_counter;
                if (dead_counter >= MAX_DEAD_COUNTER) {
                    if (WpDataManager.getManager().getDispatcherById(dispatcher.getId())==null) {
                        logger.warn("dead counter: enough");
                        DispatcherPool.getPool().removeDispatcher(dispatcher.getId());
                        return false;
                    }
                }
                try {sleep(10000); } catch (InterruptedException e) {}
                return true;
            } else 
                resetDeadCounter();
            setStatus(Status.RUNNING);
        }
        Entry job;
        // Returning true after each critical job means all waiting critical jobs run before
        // registration, system jobs or ordinary jobs.
        job = dispatcher_actions.get_next_critical_job();
        if (job!=null) {
            process_job(job);
            return true;
        }
        // A failure here sets DEAD and keeps the flag, so the next pass rereads the version and
        // retries the registration.
        if (do_register_panels) {
            try {
                dispatcher_actions.register_panels();
                do_register_panels = false;
            } catch (WizePanelExceptions we) {
                setStatus(Status.DEAD);
                return true;
            }
        }
        try {
            do_system_jobs();
        } catch (WizePanelExceptions we) {
            setStatus(Status.DEAD);
            return true;
        }
        // WAITING follows firmware or no-space errors: wait 30 s, then ask the dispatcher whether
        // it is ready. If it is not, jobs are killed when calc memory is below half of data
        // memory; for example, 400 against 1000 gives 40 < 50. The check is skipped when data
        // memory is 0.
        if (status==Status.WAITING) {
            try {sleep(30000); } catch (InterruptedException e) {
                return true;
            }
            if (!dispatcher_actions.check_is_ready_to_run()) {
                logger.warn("MEMORY: "+getDataMemory()+" vs. "+getCalcDataMemory());
                if (getDataMemory()!=0)
                    if (getCalcDataMemory()*100/getDataMemory()<50)
                        dispatcher_actions.kill_all_dispatcher_jobs();
                return true;
            }
            setStatus(Status.RUNNING);
        }
        // Ordinary jobs come last; a null job returns false, so run() goes back to waiting.
        job = dispatcher_actions.get_next_job();
        if (job==null)
            return false;
        process_job(job);
        return true;
    }


    /**
     * The job is counted with the pool's completed counter before it runs. On success, status and
     * transaction id come from the reply. Bad parameters give PARAM_ERROR. A fatal error that
     * allows resending keeps the job ON_SERVER and sets the thread to WAITING for firmware or
     * no-space errors, DEAD otherwise; without resend the job becomes ERROR with the error name as
     * details. Any other exception keeps the job ON_SERVER and sets DEAD.
     */
    private void process_job(Entry job) {
        DispatcherActions.Reply reply;
        Entry.STATUS status;
        // Stays 0 whenever exec throws.
        long transaction_id = 0; 
        DispatcherPool.getPool().update_completed_counter(job);
        logger.debug("action: "+job.getId()+" "+job.getCommandAsString()+" for WPID "+job.getWpid());
        try {
            reply = dispatcher_actions.exec(job);
            status = reply.status;
            transaction_id = reply.trans_id;
            // Setting DEAD makes the next single_run pass reread the version.
            if (reply.reread_version) {
                setStatus(Status.DEAD);
            }
            if (reply.update_thread_name)
                update_thread_name();
            ++debug_good;
        } catch (BadParameters e) {
            logger.error("BADer",e);
            ++debug_bad;
            status = Entry.STATUS.PARAM_ERROR;
        } catch (WizePanelFatalException fe) {
            logger.error("BADest",fe);
            ++debug_bad;
            if (fe.getErrorCode().doResend()) {
                status = Entry.STATUS.ON_SERVER;
                switch(fe.getErrorCode()) {
                case WP_COMM_ERROR_ID_FATAL_FIRMWARE:
                case WP_COMM_ERROR_ID_NO_SPACE_LEFT:
                    setStatus(Status.WAITING);
                    break;
                default:
                    setStatus(Status.DEAD);
                }
            } else {
                status = Entry.STATUS.ERROR;
                job.setStatusDetails(fe.getErrorName());
            }
        } catch (WizePanelExceptions e) {
            logger.error("BAD",e);
            ++debug_bad;
            status = Entry.STATUS.ON_SERVER;
            setStatus(Status.DEAD);
        }
        // Runs whatever the outcome: the transmission count rises and the final status is stored
        // through TransactionManager.
        job.increaseExecutedTransmissions();
        job.setDispatcherTransactionId(transaction_id);
        TransactionManager.getManager().setJobStatus(job,status);
    }

    /**
     * put is retried until it succeeds, so an interrupt of the calling thread cannot lose the
     * wake-up.
     */
    public void wakeMeUp() {
        while (true) {
            try {
                fifo.put(0);
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
                // repeat
            }
        }
    }

    /**
     * Like updateStats, readErrors and registerPanels, this sets a flag that single_run consumes,
     * then wakes the thread.
     */
    public void updateJobs() {
        do_update_jobs = true;
        wakeMeUp();
    }
    
    public void updateStats() {
        do_update_stats = true;
        wakeMeUp();
    }

    public void readErrors() {
        do_read_errors = true;
        wakeMeUp();
    }
    
    public void registerPanels() {
        do_register_panels = true;
        wakeMeUp();
    }

    public String getStatus() {
        return status.name();
    }
    
    /**
     * Returns false when no version is read. Otherwise the version is stored in both dispatcher
     * records, and a changed major version selects DispatcherActionsV2 for 2 or 3 and the base
     * class for anything else, with fast mode taken from the version. The new object then reads
     * settings, stats and errors.
     */
    private boolean get_version() {
        current_version = dispatcher_actions.get_version();
        if (current_version==null)
            return false;
        dispatcher.params().setVersion(current_version.rawString());
        DispatcherItemType dp = WpDataManager.getManager().getDispatcherById(dispatcher.getId());
        if (dp!=null)
            dp.params().setVersion(current_version.rawString());
        if (current_version.major()!=dispatcher_actions.actionProtocolVersion()) {
            logger.debug("get_version["+current_version.rawString()+"]: "+dispatcher_actions.actionProtocolVersion()+" => "+current_version.major());
            switch(current_version.major()) {
            case 2:
            case 3:
                dispatcher_actions = new DispatcherActionsV2(dispatcher, current_version.fastModeSupported(), logger);
                break;
            default:
                dispatcher_actions = new DispatcherActions(dispatcher, current_version.fastModeSupported(), logger);
            }
            try {
                dispatcher_actions.read_settings();
                dispatcher_actions.update_stats();
                dispatcher_actions.exec_get_errors();
            } catch (WizePanelExceptions e) {
            }
        }
        update_thread_name();
        return true;
    }

    private void update_thread_name() {
        setName("WP-DP-"+dispatcher.getId());
    }
    
    
    /**
     * Synchronized because the worker and callers of terminate both change status.
     * THREAD_TERMINATED is final, and DEAD to RUNNING also requests panel registration.
     */
    private synchronized void setStatus(Status new_status) {
        if (status==Status.THREAD_TERMINATED)
            return;
        if (status==Status.DEAD && new_status==Status.RUNNING) {
            registerPanels();
        }
        logger.info("status: "+status.name()+" => "+new_status.name());
        status = new_status;
        dispatcher.params().setStatus(status.name());
        DispatcherItemType dp = WpDataManager.getManager().getDispatcherById(dispatcher.getId());
        if (dp!=null)
            dp.params().setStatus(status.name());
    }


    /**
     * A soft stop lets single_run kill the dispatcher's jobs before ending. A hard stop also
     * clears do_run and interrupts the thread, so the loops end at their next do_run check,
     * normally before the kill step.
     */
    public void terminate(boolean hard) {
        setStatus(Status.THREAD_TERMINATED);
        if (hard) {
            do_run = false;
            interrupt();
        }
        // Needed in both modes so a thread blocked on the queue sees the new state.
        wakeMeUp();
    }

    public long getDebugGood() {
        return debug_good;
    }
    
    public long getDebugBad() {
        return debug_bad;
    }
    
    public long getCalcDataMemory() {
        return dispatcher_actions.calc_data_memory;
    }

    public long getDataMemory() {
        return dispatcher_actions.data_memory;
    }
    
    /**
     * Errors are read only together with a stats update, so readErrors alone waits for the next
     * updateStats. A throw leaves the remaining flags set for a retry.
     */
    private void do_system_jobs() throws WizePanelExceptions {
        if (do_update_jobs) {
            dispatcher_actions.update_job_states();
            do_update_jobs = false;
        }
        if (do_update_stats) {
            dispatcher_actions.exec_update_stats();
            do_update_stats = false;
            if (do_read_errors) {
                dispatcher_actions.exec_get_errors();
                do_read_errors = false;
            }
        }
    }

    public void resetDeadCounter() {
        dead_counter = 0;
    }
}
