/*
 * Keeps one DispatcherThread per dispatcher id and the last panel list each dispatcher reported,
 * and turns server requests into transactions that wake the matching thread. getPool builds the
 * single instance on first use from WpDataManager's dispatchers. updateDispatcher then creates,
 * restarts or refreshes threads, terminating any other active thread that reports the same IP and
 * port, and stores the reported panel list. Panel-bound send methods look the panel up in that
 * list, may redirect the job to the dispatcher already holding an unfinished job for the panel,
 * add it to TransactionManager with the panel's current good/bad counters as a baseline, and wake
 * the queue. setRouting replaces the routing table wholesale, while getDynamicRouting builds a
 * routing view from the live maps.
 */
package de.tordelia.wizepanel.upi.engine.dispatchers;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.license.LicenseManager;
import de.tordelia.wizepanel.prot.comm.types.SendDataHeader;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelDataList;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.UpiUtils;
import de.tordelia.wizepanel.upi.engine.transactions.Entry;
import de.tordelia.wizepanel.upi.engine.transactions.TransactionManager;
import de.tordelia.wizepanel.upi.routing.RoutingTable;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both maps are keyed by dispatcher id, and an id can sit in one map without the other: a thread
 * may exist before any panel list arrives, and a panel list is kept after its thread is gone.
 */
public class DispatcherPool {

    /**
     * Static, but only assigned in the private constructor, so it is usable only once getPool has
     * created the instance.
     */
    private static Logger m_logger = null;
    private static DispatcherPool pool = null;
    /**
     * ConcurrentHashMap lets the unsynchronized methods (sendUpdateStats, run_dispatcher_queue,
     * getDynamicRouting) read and iterate while synchronized methods add or clear threads.
     */
    private final Map<String, DispatcherThread> d_threads = new ConcurrentHashMap();
    /**
     * Written only by updateDispatcher when a non-null list is passed, and never removed in this
     * class, so an id keeps its last reported list until replaced.
     */
    private final Map<String, WizePanelDataList> d_wizepanels = new ConcurrentHashMap();

    private DispatcherPool() {
        m_logger = LogManager.getLogger(DispatcherPool.class);
    }

    /*
     * creates the pool if not yet created and registers all known dispatchers
     */
    public static synchronized DispatcherPool getPool() {
        // Runs under the class lock; pool is assigned before the registration loop because
        // updateDispatcher is called on that instance.
        if (pool == null) {
            pool = new DispatcherPool();
            WpDataManager data = WpDataManager.getManager();
            List<DispatcherItemType> l = data.getDispatchers();

            for (DispatcherItemType d : l) {
                // Each dispatcher starts with the panels WpDataManager assigns to it; _notify and
                // _update are false, so no job reconciliation or parameter merge happens at
                // startup.
                WizePanelDataList wzl = new WizePanelDataList(
                        data.getWizepanelsByDispatcher(d.getId()));

                pool.updateDispatcher(d, wzl, false, false);
            }
            m_logger.debug("DispatcherPool created!");
        }
        return pool;
    }

    /**
     * An unknown id is ignored; a known one also has its dead counter reset, counting the rename
     * as a sign of life.
     */
    public synchronized void updateDispatcherName(String dispatcherId, String name) {
        if (d_threads.containsKey(dispatcherId)) {

            DispatcherThread th = d_threads.get(dispatcherId);
            th.resetDeadCounter();
            th.getDispatcherData().params().setName(name);

        }
    }

    /**
     * Three cases by id: unknown id gets a new thread; known id whose thread is no longer alive
     * gets its stored parameters carried over and a replacement thread; known live thread gets its
     * dead counter reset and, only with _update, merged parameters. Afterwards a non-null _w
     * replaces the stored panel list, and _notify reconciles router jobs against it.
     */
    public synchronized void updateDispatcher(

            DispatcherItemType _d,
            WizePanelDataList _w,
            boolean _notify,
            boolean _update) {

        if (!d_threads.containsKey(_d.getId())) {

            m_logger.debug("Creating new dispatcher thread for: " + _d.getId()
                    + " {IP: " + _d.getPrettyId() + "}");

            // Check that the IP and port of the new dispatcher isn't the same
            // as a known, active dispatcher
            for (String other_id : d_threads.keySet()) {

                DispatcherThread th2 = d_threads.get(other_id);
                DispatcherItemType d2 = th2.getDispatcherData();

                // A clash needs the same IP string and port, a different id and a peer not already
                // in THREAD_TERMINATED. Each clash terminates the peer and, if the routing handler
                // knows it, persists the terminated status and reloads WpDataManager, once per
                // clash.
                if (d2.params().getIp().equals(_d.params().getIp())
                        && d2.params().getPort() == _d.params().getPort()
                        && !_d.getId().equals(d2.getId())
                        && !DispatcherThread.Status.THREAD_TERMINATED.name().equals(d2.params().getStatus())) {

                    // IP and port already belong to active dispatcher
                    m_logger.warn("New Dispatcher ["
                            + _d.getId()
                            + "] has IP/Port of already known Dispatcher["
                            + d2.getId()
                            + "]");

                    // Set the dispatcher thread to THREAD_TERMINATED state
                    th2.terminate(true);

                    // Set the known router's status to THREAD_TERMINATED
                    UpiRoutingHandler l_handler = WpUpiServerStaticFactory.getRoutingHandler();
                    // Without a router entry the peer's thread is still terminated, but nothing is
                    // saved or reloaded.
                    UpiRouterItem routingItem = l_handler.getRouterById(d2.getId());
                    if (routingItem != null) {
                        routingItem.getParams().setStatus(DispatcherThread.Status.THREAD_TERMINATED.name());
                        l_handler.saveRoutingTable();
                        WpDataManager.getManager().reload();
                    }
                }
            }

            // Create a new DispatcherThread
            DispatcherThread th = new DispatcherThread(_d);
            // The thread is put in the map before sendUpdateStats, which looks it up by id; it is
            // only started and woken afterwards.
            d_threads.put(_d.getId(), th);

            sendUpdateStats(_d.getId());

            // Start the new thread and wake it
            th.start();
            th.wakeMeUp();

        } else {
            // Existing dispatcher thread

            // If this thread has terminated, then this is a complete re-registration
            if (!d_threads.get(_d.getId()).isAlive()) {

                // MaxWP, version, status, time zone and DHCP come from the old thread's data and
                // override what _d carries; the name is kept only when the routing handler has a
                // router for this id.
                DispatcherItemType local = d_threads.get(_d.getId()).getDispatcherData();
                _d.params().setMaxWP(local.params().getMaxWP());
                _d.params().setVersion(local.params().getVersion());
                _d.params().setStatus(local.params().getStatus());
                _d.params().setTimeZone(local.params().getTimeZone());
                _d.params().setDHCP(local.params().isDHCP());

                UpiRoutingHandler l_handler = WpUpiServerStaticFactory.getRoutingHandler();
                UpiRouterItem routingItem = l_handler.getRouterById(_d.getId());
                if (routingItem != null) {
                    _d.params().setName(local.params().getName());
                }

                // The merged data is stored before the old thread is dropped and the IP/port check
                // runs.
                WpDataManager.getManager().addDispatcher(_d);

                // Remove this terminated thread from the pool
                d_threads.remove(_d.getId());

                // Check that the IP and port of this "new" dispatcher isn't the same
                // as a known, active dispatcher
                for (String other_id : d_threads.keySet()) {

                    // The dead thread was removed just above, so this scan sees only other
                    // dispatchers; the id comparison stays as a guard.
                    DispatcherThread th2 = d_threads.get(other_id);
                    DispatcherItemType d2 = th2.getDispatcherData();
                    if (d2.params().getIp().equals(_d.params().getIp())
                            && d2.params().getPort() == _d.params().getPort()
                            && !_d.getId().equals(d2.getId())
                            && !DispatcherThread.Status.THREAD_TERMINATED.name().equals(d2.params().getStatus())) {

                        // IP and port already belong to active dispatcher
                        m_logger.warn("Known dead Dispatcher ["
                                + _d.getId()
                                + "] now has IP/Port of Dispatcher["
                                + d2.getId()
                                + "]");

                        // Set the dispatcher thread to THREAD_TERMINATED state
                        th2.terminate(true);

                        // Set the known router's status to THREAD_TERMINATED
                        UpiRoutingHandler l_handler2 = WpUpiServerStaticFactory.getRoutingHandler();
                        UpiRouterItem l_router = l_handler2.getRouterById(d2.getId());
                        if (l_router != null) {
                            // Same text as Status.THREAD_TERMINATED.name(), since an enum
                            // constant's name() is its declared identifier.
                            l_router.getParams().setStatus("THREAD_TERMINATED");
                            l_handler2.saveRoutingTable();
                            WpDataManager.getManager().reload();
                        }
                    }
                }

                // Create a new thread, add it to the pool and start it running
                DispatcherThread th = new DispatcherThread(_d);
                // The replacement thread takes the old one's map slot.
                d_threads.put(_d.getId(), th);

                sendUpdateStats(_d.getId());

                // Start the new thread and wake it
                th.start();
                th.wakeMeUp();
            } else {
                // This dispatcher thread is already running
                d_threads.get(_d.getId()).resetDeadCounter();

                // Without _update a live thread keeps its parameters untouched; only the dead
                // counter was reset.
                if (_update) {

                    DispatcherItemType local = d_threads.get(_d.getId()).getDispatcherData();

                    boolean clearRoutingHandler = false;
                    // Compared before the local values are copied into _d below, so the flag
                    // reflects what the incoming report changed in the core parameters.
                    if (!local.params().equalsCore(_d.params())) {
                        // at least one core parameter has changed so we inform the routingHandler
                        clearRoutingHandler = true;
                    }

                    _d.params().setMaxWP(local.params().getMaxWP());
                    _d.params().setVersion(local.params().getVersion());
                    _d.params().setStatus(local.params().getStatus());
                    _d.params().setTimeZone(local.params().getTimeZone());
                    _d.params().setDHCP(local.params().isDHCP());

                    UpiRoutingHandler l_handler = WpUpiServerStaticFactory.getRoutingHandler();
                    UpiRouterItem routingItem = l_handler.getRouterById(_d.getId());
                    if (routingItem != null) {
                        _d.params().setName(local.params().getName());
                    }

                    // Writes the merged parameters into the running thread's own data object, so
                    // the thread sees them without a restart.
                    local.copyFrom(_d, false);

                    // Check that the IP and port of this dispatcher isn't the same
                    // as another known, active dispatcher
                    for (String other_id : d_threads.keySet()) {

                        DispatcherThread th2 = d_threads.get(other_id);
                        DispatcherItemType d2 = th2.getDispatcherData();

                        if (d2.params().getIp().equals(_d.params().getIp())
                                && d2.params().getPort() == _d.params().getPort()
                                && !_d.getId().equals(d2.getId())
                                && !DispatcherThread.Status.THREAD_TERMINATED.name().equals(d2.params().getStatus())) {

                            // IP and port already belong to active dispatcher
                            m_logger.warn("Known active Dispatcher ["
                                    + _d.getId()
                                    + "] now has IP/Port of Dispatcher["
                                    + d2.getId()
                                    + "]");

                            // Set the dispatcher thread to THREAD_TERMINATED state
                            th2.terminate(true);

                            // Set the known router's status to THREAD_TERMINATED
                            UpiRoutingHandler l_handler2 = WpUpiServerStaticFactory.getRoutingHandler();
                            UpiRouterItem l_router = l_handler2.getRouterById(d2.getId());
                            if (l_router != null) {
                                l_router.getParams().setStatus("THREAD_TERMINATED");
                                l_handler2.saveRoutingTable();
                                WpDataManager.getManager().reload();
                            }
                        }
                    }
                    
                    // Stored only after the IP/port scan, which may have terminated other
                    // dispatchers and reloaded WpDataManager.
                    WpDataManager.getManager().addDispatcher(_d);

                    UpiRoutingHandler l_handler2 = WpUpiServerStaticFactory.getRoutingHandler();
                    UpiRouterItem l_router = l_handler2.getRouterById(_d.getId());
                    if (l_router != null) {
                        // The router entry always receives the merged parameters, but only a core
                        // change saves the routing table and reloads WpDataManager; other changes
                        // stay in memory until a later save.
                        if (clearRoutingHandler) {
                            m_logger.debug("Updating dispatcher " + _d.getId() + " params from " + l_router.getParams().toJSON() 
                                    + " to " + local.toJSON());
                            l_router.getParams().importFrom(local.params());
                            l_handler2.saveRoutingTable();
                            WpDataManager.getManager().reload();
                        } else {
                            l_router.getParams().importFrom(local.params());
                        }
                    }              
                }

            }
        }

        // A null list, as passed by getPool-free callers such as setRouting, keeps the previously
        // stored list.
        if (_w != null) {

            // warn if the dispatcher now reports fewer wizepanels than before
            if(d_wizepanels.get(_d.getId()) != null && d_wizepanels.get(_d.getId()).getWpDataList() != null) {
                // Example: the stored list had 5 panels, the new one 3, so "now:3 was:5" is
                // logged; the list is replaced either way.
                if(_w.getWpDataList().size() < d_wizepanels.get(_d.getId()).getWpDataList().size()) {
                    m_logger.warn("DispatcherReset1: now:" + _w.getWpDataList().size() + " was:" + d_wizepanels.get(_d.getId()).getWpDataList().size() );
                }
            }
            
            d_wizepanels.put(_d.getId(), _w);

            // _notify has an effect only together with a non-null list.
            if (_notify) {
                // reconcile the jobs on the router with the reported transmission counters
                update_dispatcher_108(_d, _w);
            }
        }
    }

    /**
     * For each job this dispatcher holds ON_ROUTER, compares the panel's good-transmission counter
     * with the job's recorded completed count. Example: recorded 4, reported 5 means the job
     * arrived and moves to ON_TARGET; reported 3 means the counter went backwards, so the job's
     * count becomes 3 and it returns to ON_SERVER to be sent again; reported 4 leaves it
     * unchanged.
     */
    private void update_dispatcher_108(DispatcherItemType _d, WizePanelDataList _w) {

        boolean run_queue = false;

        // Nothing to reconcile without router-side jobs, and no queue wake-up either.
        List<Entry> list = TransactionManager.getManager().getAllJobs(_d.getId(), Entry.STATUS.ON_ROUTER);
        if (list == null || list.size() == 0) {
            return;
        }

        for (Entry t : list) {
            WizePanelItemType w = _w.getById(t.getWpid());

            // A panel missing from the report sets the job's completed count to 1 and writes it
            // back with its status still ON_ROUTER.
            if (w == null) {
                // targetId is not known by the dispatcher
                m_logger.warn("DispatcherReset6: " + t.getWpid());
                t.setCompletedTransactions(1);
                TransactionManager.getManager().setJobStatus(t, Entry.STATUS.ON_ROUTER);
                continue;
            }

            if (w.params().getGoodTransmissions() > t.getCompletedTransactions()) {
                m_logger.info("Updating job-status: WPID:" + t.getWpid() + " for " + t.getId());
                TransactionManager.getManager().setJobStatus(t, Entry.STATUS.ON_TARGET);
                run_queue = true;
            } else {
                if (w.params().getGoodTransmissions() < t.getCompletedTransactions()) {
                    m_logger.warn("DispatcherReset2(wp: " + t.getWpid()
                            + " transid: " + t.getId()
                            + " completed job:" + t.getCompletedTransactions()
                            + " received:" + w.params().getGoodTransmissions()
                            + " failed job:" + t.getFailedFransactions()
                            + " received:" + w.params().getBadTransmissions()
                            + ") dispatcher:" + _d.getId());
                    t.setCompletedTransactions(w.params().getGoodTransmissions());
                    TransactionManager.getManager().setJobStatus(t, Entry.STATUS.ON_SERVER);
                }
            }

            // Only logs: e.g. job failed count 2 and reported bad count 13 exceeds 2 + 10; no
            // status changes.
            if (w.params().getBadTransmissions() > t.getFailedFransactions() + 10) {
                m_logger.warn("DispatcherReset3: " + t.getWpid() + " job:" + t.getFailedFransactions() + " received:" + w.params().getBadTransmissions());
            }

        }

        // The queue is woken only when at least one job reached ON_TARGET.
        if (run_queue) {
            run_dispatcher_queue(_d.getId());
        }
    }

    /**
     * getWizePanel runs first so an unknown panel throws before any job is stored. With save, the
     * wake-up value is written into the panel's params, which under static routing is a fresh
     * placeholder. The payload is _w in decimal, and the counters recorded with the job are the
     * baseline that update_dispatcher_108 later compares against.
     */
    public String sendWakeUpTime(String _dId, int _wId, int _w, boolean save) throws WizePanelExceptions {
        WizePanelItemType w = getWizePanel(_dId, _wId);
        if (save) {
            w.params().setRequiredWakeup(_w);
        }
        // The panel is looked up under the requested dispatcher, but the job may be filed under a
        // different one.
        String dispatcherId = check_dispatcher(_dId, _wId);

        String jobId = TransactionManager.getManager().add(Entry.COMMAND.WP_WAKEUP,
                Entry.PRIORITY_LOW,
                dispatcherId,
                _wId,
                String.valueOf(_w),
                Entry.STATUS.ON_SERVER,
                w.params().getGoodTransmissions(),
                w.params().getBadTransmissions());

        run_dispatcher_queue(dispatcherId);
        return jobId;
    }

    /**
     * Same lookup, redirect and baseline counters as sendWakeUpTime, with _m as the payload.
     */
    public String sendScreenUpdateMethod(String _dId, int _wId, String _m) throws WizePanelExceptions {
        WizePanelItemType w = getWizePanel(_dId, _wId);
        String dispatcherId = check_dispatcher(_dId, _wId);

        String jobId = TransactionManager.getManager().add(Entry.COMMAND.WP_SCREEN_UPDATE_METHOD,
                Entry.PRIORITY_LOW,
                dispatcherId, _wId,
                _m,
                Entry.STATUS.ON_SERVER,
                w.params().getGoodTransmissions(),
                w.params().getBadTransmissions());

        run_dispatcher_queue(dispatcherId);
        return jobId;
    }

    /**
     * Dispatcher-level job: no panel lookup, panel id 0 and zero counters, at critical priority so
     * it can come ahead of panel jobs.
     */
    public String sendCancelJob(String _dId, String _data) throws WizePanelExceptions {

        String jobId = TransactionManager.getManager().add(Entry.COMMAND.CANCEL_TRANSACTION,
                Entry.PRIORITY_CRITICAL,
                _dId,
                0,
                _data,
                Entry.STATUS.ON_SERVER,
                0,
                0);

        run_dispatcher_queue(_dId);
        return jobId;
    }

    /**
     * Also dispatcher-level with panel id 0, at high priority; _data is passed as the payload
     * unchanged.
     */
    public String setDispatcherAddress(String _dId, String _data) {

        String jobId = TransactionManager.getManager().add(Entry.COMMAND.DP_ADDRESS,
                Entry.PRIORITY_HIGH,
                _dId,
                0,
                _data,
                Entry.STATUS.ON_SERVER,
                0,
                0);
        run_dispatcher_queue(_dId);
        return jobId;
    }

    /**
     * The image bytes travel as a base64 string payload.
     */
    public String sendImage(String _dId, int _wId, byte[] _data) throws WizePanelExceptions {
        WizePanelItemType w = getWizePanel(_dId, _wId);
        String dispatcherId = check_dispatcher(_dId, _wId);

        String jobId = TransactionManager.getManager().add(Entry.COMMAND.WP_IMAGE,
                Entry.PRIORITY_LOW,
                dispatcherId, _wId,
                UpiUtils.data2base64(_data),
                Entry.STATUS.ON_SERVER,
                w.params().getGoodTransmissions(),
                w.params().getBadTransmissions());

        run_dispatcher_queue(dispatcherId);
        return jobId;
    }

    /**
     * Dispatcher-level firmware job at critical priority; the URL is the payload.
     */
    public String sendDispatcherUpdate(String _dId, String _url) {

        String jobId = TransactionManager.getManager().add(Entry.COMMAND.DP_UPDATE_FIRMWARE,
                Entry.PRIORITY_CRITICAL,
                _dId,
                0,
                _url,
                Entry.STATUS.ON_SERVER,
                0,
                0);

        run_dispatcher_queue(_dId);
        return jobId;
    }

    public String sendData(String _dId, int _wId, byte[] _data, SendDataHeader.Type _type) throws WizePanelExceptions {

        // Check that the WizePanel has been registered with the dispatcher. If not, then
        // fail quickly rather than add the command to the transaction store
        WizePanelItemType w = getWizePanel(_dId, _wId);

        String dispatcherId = check_dispatcher(_dId, _wId);

        // The DataCommand's string form becomes the job payload.
        DataCommand _cmd = new DataCommand(_data, _type);

        String jobId = TransactionManager.getManager().add(Entry.COMMAND.WP_DATA,
                Entry.PRIORITY_LOW,
                dispatcherId, _wId,
                _cmd.toString(),
                Entry.STATUS.ON_SERVER,
                w.params().getGoodTransmissions(),
                w.params().getBadTransmissions());

        run_dispatcher_queue(dispatcherId);
        return jobId;

    }

    /**
     * Like the other forwarding methods below, an id without a thread is ignored silently.
     */
    public void sendUpdateJobs(String _dId) {

        DispatcherThread th = d_threads.get(_dId);
        if (th != null) {
            th.updateJobs();
        }
    }

    public void sendUpdateStatsToAllDispatchers() {

        for (DispatcherThread d : d_threads.values()) {
            d.updateStats();
        }
    }

    public void sendUpdateStats(String _dId) {
        DispatcherThread th = d_threads.get(_dId);
        if (th != null) {
            th.updateStats();
        }
    }

    public void sendReadErrors(String _dId) {

        DispatcherThread th = d_threads.get(_dId);
        if (th != null) {
            th.readErrors();
        }
    }

    /**
     * Dispatcher-level restart job at critical priority with an empty payload.
     */
    public String sendReset(String _dId) {

        String jobId = TransactionManager.getManager().add(Entry.COMMAND.DP_RESTART,
                Entry.PRIORITY_CRITICAL,
                _dId,
                0,
                "",
                Entry.STATUS.ON_SERVER,
                0,
                0);

        run_dispatcher_queue(_dId);
        return jobId;
    }

    public String sendIdentify(String _dId, String _action) {

        String jobId = TransactionManager.getManager().add(Entry.COMMAND.DP_IDENTIFY,
                Entry.PRIORITY_HIGH,
                _dId,
                0,
                _action,
                Entry.STATUS.ON_SERVER,
                0,
                0);

        run_dispatcher_queue(_dId);
        return jobId;
    }

    /**
     * Keeps all work for one panel on one dispatcher's queue. Example: panel 7 has an unfinished
     * job on dispatcher B and a request names A, so B is returned and logged; with no unfinished
     * job, or one already on A, A is returned.
     */
    private String check_dispatcher(String _dId, int _wId) {

        Entry job = TransactionManager.getManager().getNextUnfinishedJob(_wId);
        if (job != null && !job.getDispatcher().equals(_dId)) {
            m_logger.debug("USING dispatcher " + job.getDispatcher() + " instead of " + _dId);
            return job.getDispatcher();
        }
        return _dId;

    }

    /**
     * A null id wakes every thread in the pool; an id without a thread does nothing.
     */
    public void run_dispatcher_queue(String _dId) {

        if (_dId == null) {
            for (DispatcherThread th : d_threads.values()) {
                th.wakeMeUp();
            }
        } else {
            DispatcherThread th = d_threads.get(_dId);
            if (th != null) {
                th.wakeMeUp();
            }
        }
    }

    /**
     * Throws WP_SERV_TARGET_NOT_KNOWN_BY_DISPATCHER when no panel list is stored for _dId and
     * returns the matching item when one exists.
     * Otherwise it returns a zero-counter placeholder under static routing, or throws
     * WP_SERV_TARGET_NOT_KNOWN_BY_DISPATCHER.
     */
    private WizePanelItemType getWizePanel(String _dId, final int _wId) throws WizePanelExceptions {


        if(d_wizepanels.get(_dId) == null ) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_SERV_TARGET_NOT_KNOWN_BY_DISPATCHER);
        } 
        
        // Linear search by serial number over the stored list; the double cast only satisfies the
        // compiler's generic typing.
        for (WizePanelItemType w_item : (List<WizePanelItemType>) (List) d_wizepanels.get(_dId).getWpDataList()) {
            if (w_item.getSerialNo() == _wId) {
                return w_item;
            }
        }
        if (WpUpiServerStaticFactory.getServerLocator()
                .getBoolean(WpUpiServerLocator.WpUpiServerLocatorPropType.UPI_WP_SERVER_STATIC_ROUTING)) {
            return new WizePanelItemType(0, 0, 0, 0, 0, 0, 0, 0); // static routing: an unknown WizePanel gets empty counters
        }
        throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_SERV_TARGET_NOT_KNOWN_BY_DISPATCHER);
    }

    /**
     * The first loop covers every dispatcher with a stored panel list, adding reported panels and
     * then configured targets missing from the report; the second adds dispatchers that have a
     * thread but no list, without targets. Routing handler lookups here use
     * UpiRoutingHandler.getInstance() rather than the factory.
     */
    public String getDynamicRouting() {

        RoutingTable rt = new RoutingTable();

        for (String disp : d_wizepanels.keySet()) {
            rt.addRouter(disp);

            DispatcherThread th = d_threads.get(disp);
            if (th != null) {
                DispatcherItemType local = th.getDispatcherData();
                // Last-seen is whole seconds since the last update, e.g. 90,500 ms gives 90; it is
                // written into the thread's live params, and a zero last update leaves it
                // untouched.
                if (local.getLastUpdate() > 0) {
                    local.params().setLastSeen((int)((System.currentTimeMillis() - local.getLastUpdate()) / 1000));
                }
                rt.setRouterParameter(disp,local.params());
            }

            for (WizePanelItemType wp : (List<WizePanelItemType>) (List) d_wizepanels.get(disp).getWpDataList()) {
                rt.addRouterTarget(disp, new UpiTargetItem(String.valueOf(wp.getSerialNo()),wp.params()));
            }

            UpiRoutingHandler rm = UpiRoutingHandler.getInstance();
            UpiRouterItem m_r = rm.getRouterById(disp);

            if (m_r == null) {
                continue;
            }

            List<UpiTargetItem> target = m_r.getTargets();
            // Ids of targets already added from the report, so configured targets are appended
            // only when absent, as copies.
            Set<String> h = new HashSet(Arrays.asList(rt.getRouterTargets(disp)));

            for (UpiTargetItem t : target) {
                if (!h.contains(t.getId())) {
                    rt.addRouterTarget(disp, new UpiTargetItem(t));
                    m_logger.info("Configured WizePanel not in DispatcherList! [disp: "
                            + disp + " , wzp: " + t.getId() + "]");
                }
            }

        }

        for (String disp : d_threads.keySet()) {
            if (!d_wizepanels.containsKey(disp)) {
                rt.addRouter(disp);
                DispatcherThread th = d_threads.get(disp);
                if (th != null) {
                    DispatcherItemType local = th.getDispatcherData();
                    rt.setRouterParameter(disp,local.params());
                }
            }

        }

        return rt.toString();

    }

    // returns an empty string
    public synchronized String setRouting(String _r) throws WizePanelExceptions {
        // The license check runs before anything is changed, so a rejected table leaves threads
        // and routing untouched.
        m_logger.info("New routing table: " + _r);
        RoutingTable rt = new RoutingTable(_r);

        // check the number of targets against the license
        if (rt.getRouters() != null) {
            int numTargets = 0;
            String[] routers = rt.getRouters();
            for (String router : routers) {
                if (rt.getRouterTargets(router) != null) {
                    numTargets += rt.getRouterTargets(router).length;
                }
            }
            int licenseableTargets = LicenseManager.getManager().getLicenseCount(LicenseManager.LicensePackages.WZP_SOFT_BA);
            // Example: three routers with 4, 5 and no targets give 9; a license count of 8 throws,
            // while a count of 0 or less applies no limit.
            if (licenseableTargets > 0 && numTargets > licenseableTargets) {
                throw new WizePanelExceptions(
                        WizePanelExceptions.ErrorCodes.WP_SERV_LICENSE_VIOLATION_TOO_MANY_TARGETS);
            }
        }

        UpiRoutingHandler dm = WpUpiServerStaticFactory.getRoutingHandler();

        // Only threads whose id WpDataManager still knows are terminated here, before the reload.
        for (Map.Entry<String, DispatcherThread> tmp : d_threads.entrySet()) {
            String dName = tmp.getKey();
            if (WpDataManager.getManager().getDispatcherById(dName) != null) {
                tmp.getValue().terminate(true);
            }
        }

        // Removes every thread, including those skipped above, which leave the pool without a
        // terminate call.
        d_threads.clear();
        // build the new router list and save the routing table
        List<UpiRouterItem> list = new LinkedList();

        if (rt.getRouters() != null) {
            for (String uniqueId : rt.getRouters()) {
                UpiRouterItem ni = new UpiRouterItem(uniqueId);
                
                // Router parameters come from the submitted table as given, not from the running
                // threads.
                ni.getParams().importFrom(rt.getRouterParameters(uniqueId));
                
                if (rt.getRouterTargets(uniqueId) != null) {
                    for (String wp : rt.getRouterTargets(uniqueId)) {
                        ni.addTarget(new UpiTargetItem(wp,rt.getRouterTargetParameters(uniqueId, wp)));
                    }
                }
                list.add(ni);
            }
        }

        dm.setRouters(list);
        dm.saveRoutingTable();

        WpDataManager data = WpDataManager.getManager();
        // Reloaded before job handling so getDispatcherByWizepanelId below reflects the new table.
        data.reload();

        // abandon open jobs, then delete or reassign them per wizepanel
        TransactionManager.getManager().abandonAllOpenWizePanelJobs();
        
        List<WizePanelItemType> wpes = data.getWizepanels(); 
        for(WizePanelItemType wpi : wpes) {

            DispatcherItemType diet = data.getDispatcherByWizepanelId(wpi.getSerialNo());
            
            // A panel no longer assigned to any dispatcher loses all its jobs; otherwise its jobs
            // move to its new dispatcher.
            if (diet == null) {
                TransactionManager.getManager().deleteWizePanelJobs(wpi.getSerialNo());
                continue;
            }
            
            TransactionManager.getManager().reassignWizePanelJobs(wpi.getSerialNo(), diet.getId());

        }
        
        for (String dName : d_threads.keySet()) {
            DispatcherThread dt = d_threads.get(dName);
            dt.registerPanels();
        }
        
        List<DispatcherItemType> dl = data.getDispatchers();
        for (DispatcherItemType d : dl) {
            // The map was cleared, so each dispatcher takes updateDispatcher's new-thread path;
            // the null list keeps the stored panel lists. The call re-enters this object's lock,
            // which Java permits.
            this.updateDispatcher(d, null, false, false);
        }

        return "";
    }

    /**
     * Returns the live key view of d_wizepanels, so it tracks later updates; dispatchers with a
     * thread but no reported list are absent.
     */
    public Set<String> getDispatchers() {
        return d_wizepanels.keySet();
    }

    /**
     * Refreshes a job's baseline counters from the stored panel. Dispatcher-level jobs have panel
     * id 0 and are skipped; an unknown panel is logged at debug and leaves the job unchanged,
     * while under static routing the placeholder sets both counters to 0.
     */
    public void update_completed_counter(Entry _t) {

        if (_t.getWpid() == 0) {
            return;
        }

        WizePanelItemType w;
        try {
            w = getWizePanel(_t.getDispatcher(), _t.getWpid());
            _t.setCompletedTransactions(w.params().getGoodTransmissions());
            _t.setFailedTransactions(w.params().getBadTransmissions());
        } catch (WizePanelExceptions ex) {
            m_logger.debug(ex);
            return;
        }

    }

    /**
     * An empty string means no thread exists for the id.
     */
    public String getDispatcherStatus(String _dId) {
        DispatcherThread th = d_threads.get(_dId);
        if (th != null) {
            return th.getStatus();
        }
        return "";
    }

    /**
     * A JSONException is swallowed, so the result holds whichever keys were put before it.
     */
    public String getDispatcherDebug(String _dId) {

        DispatcherThread th = d_threads.get(_dId);
        if (th != null) {
            JSONObject o = new JSONObject();
            try {
                o.put("good", th.getDebugGood());
                o.put("bad", th.getDebugBad());
                o.put("calc_data_memory", th.getCalcDataMemory());
                o.put("data_memory", th.getDataMemory());
            } catch (JSONException e) {
            }
            return o.toString();
        }
        return "";
    }

    
    /**
     * An unknown id leaves dt null, so terminate throws NullPointerException. The entry stays in
     * d_threads, so a later updateDispatcher for this id takes the not-alive re-registration path
     * once the thread has ended.
     */
    public void removeDispatcher(String _dId) {
        
        DispatcherThread dt = d_threads.get(_dId);
        dt.terminate(false);
        m_logger.info("Removed dispatcher thread: " + dt.getName());
    }

}
