/*
 * Runs queued jobs against one physical dispatcher: get_next_job chooses the next server-side job
 * from the TransactionManager, exec turns it into a protocol command, and every command goes
 * through send_to_dispatcher. That method records success and last-update time both on this
 * dispatcher and on the WpDataManager copy. Panel image and wake-up jobs end as ON_ROUTER with the
 * router's transaction id, while dispatcher-level jobs finish at once. Panel lists read from the
 * dispatcher are stored in WpDataManager, in the dispatcher pool and, when static routing is off,
 * in the routing table.
 */
package de.tordelia.wizepanel.upi.engine.dispatchers;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WizePanelFatalException;
import de.tordelia.wizepanel.prot.basic.CommInvoker;
import de.tordelia.wizepanel.prot.basic.Version;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetWizepanelsAll;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetAudioVisualIdentify;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetIpSettings;
import de.tordelia.wizepanel.prot.comm.CommCmUpdateDispatcher;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendBmp;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSetWakeUpInterval;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelDataList;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;
import de.tordelia.wizepanel.upi.UpiUtils;
import de.tordelia.wizepanel.upi.engine.transactions.Entry;
import de.tordelia.wizepanel.upi.engine.transactions.TransactionManager;
import de.tordelia.wizepanel.upi.routing.UpiRouterItem;
import de.tordelia.wizepanel.upi.routing.UpiRoutingHandler;
import de.tordelia.wizepanel.upi.routing.UpiTargetItem;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatcherActions
{
    protected final Logger logger;
    final protected DispatcherItemType dispatcher;
    /**
     * Passed to each CommInvoker created in send_to_dispatcher.
     */
    final private boolean fast_mode;
    protected long calc_data_memory = 0L;
    protected long data_memory = 0L;

    public DispatcherActions(DispatcherItemType dispatcher,final boolean fast_mode, final Logger logger)
    {
        this.logger = logger;
        this.dispatcher = dispatcher;
        this.fast_mode  = fast_mode;
        // This calls an overridable method from the constructor, so an override runs before any
        // subclass constructor body and must not depend on subclass fields.
        logger.info("v"+this.actionProtocolVersion()+" ["+fast_mode+"]");
    }
    
    
    /**
     * Returns the first ON_SERVER job left after merging against ON_ROUTER jobs for the same
     * panel, or null when none remain.
     */
    public Entry get_next_job()
    {
        List<Entry> localjobs = TransactionManager.getManager().getAllJobs(this.dispatcher.getId(), Entry.STATUS.ON_SERVER);
        List<Entry> remotejobs = TransactionManager.getManager().getAllJobs(this.dispatcher.getId(), Entry.STATUS.ON_ROUTER);
        // check if job can be replaced:
        
        for ( Iterator<Entry> it = localjobs.iterator(); it.hasNext() ; /**/)
        {
            Entry le = it.next();
            // A job with panel id 0 addresses the dispatcher itself and is returned at once,
            // skipping the merge checks for it and for every later job.
            if (le.getWpid() == 0) return le;
            for (Entry te : remotejobs)
            {
                // Only mergeable local commands are compared, and only with remote jobs for the
                // same panel.
                if (!le.getCommand().is_mergeable || le.getWpid() != te.getWpid()) continue;
                // For a different command on the same panel, the local job is dropped from this
                // candidate list, so it is not picked this round while that remote job is pending.
                if (le.getCommand() != te.getCommand()) 
                {
                    it.remove();
                    break;
                }
                logger.debug("Removing ON_ROUTER job: "+te.getId());
                // For the same command, the local job supersedes the one already on the router,
                // e.g. a new WP_IMAGE for panel 7 marks the older WP_IMAGE for panel 7 as
                // OVERWRITTEN.
                TransactionManager.getManager().setJobStatus(te, Entry.STATUS.OVERWRITTEN);
            }
        }
        return (localjobs.isEmpty())?null:localjobs.get(0);
    }
    
    /**
     * Looks only at the job get_next_job would return, so a critical job queued behind a
     * non-critical one gives null; the call also applies the merge side effects.
     */
    public Entry get_next_critical_job()
    {
        Entry e = get_next_job();
        return (e!=null && e.getPriority() == Entry.PRIORITY_CRITICAL)?e:null;
    }

    /**
     * Every case sets reply.status; unknown commands go to exec_special, whose base form throws
     * WP_SERV_UNKNOWN_METHOD.
     */
    public final Reply exec(Entry job) throws WizePanelExceptions
    {
        Reply reply = new Reply();
        
        switch(job.getCommand())
        {
        case WP_IMAGE:
            // The job stays open as ON_ROUTER and is tracked by the transaction id from the
            // dispatcher's response header.
            reply.trans_id = send_image(job.getWpid(),job.getCommandData());
            reply.status = Entry.STATUS.ON_ROUTER;
            break;

        case WP_WAKEUP:
            // Command data is the interval in seconds as decimal text; non-numeric data throws
            // NumberFormatException out of exec.
            reply.trans_id = send_wakeup(job.getWpid(),Integer.parseInt(job.getCommandData()));
            reply.status = Entry.STATUS.ON_ROUTER;
            break;

        case DP_UPDATE_FIRMWARE:
            send_update(job.getCommandData());
            // Blocks this thread for 60 s after sending the firmware, then asks the caller to
            // reread the version. Interruption ends the wait early and keeps the interrupt flag set.
            try { Thread.sleep(60000); } catch (InterruptedException e1) { Thread.currentThread().interrupt(); }
            reply.reread_version = true;
            reply.status = Entry.STATUS.FINISHED;
            break;

        case DP_ADDRESS:
            send_address(job.getCommandData());
            // Tells the caller to refresh its thread name after the dispatcher's address changed.
            reply.update_thread_name = true;
            reply.status = Entry.STATUS.FINISHED;
            break;
            
        case DP_RESTART:
            send_reset();
            reply.status = Entry.STATUS.FINISHED;
            break;
        
        case DP_IDENTIFY:
            send_identify(job.getCommandData());
            reply.status = Entry.STATUS.FINISHED;
            break;

        case CANCEL_TRANSACTION:
            // Command data holds the id of the job to cancel; an unknown id or a refused cancel
            // yields ERROR, and in this base form exec_cancel always refuses.
            Entry entry = TransactionManager.getManager().getJob(job.getCommandData());
            if (entry == null) reply.status = Entry.STATUS.ERROR;
            else if (exec_cancel(entry))
            {
                TransactionManager.getManager().setJobStatus(entry, Entry.STATUS.CANCELLED);
                reply.status = Entry.STATUS.FINISHED;
            }
            else reply.status = Entry.STATUS.ERROR;
            break;

        default:
            return exec_special(job);
        }
        return reply;
    }
        
    protected Reply exec_special(Entry job) throws WizePanelExceptions
    { throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_SERV_UNKNOWN_METHOD, job.toString()); }

    public void exec_get_errors() throws WizePanelExceptions { }
    public void update_stats() throws WizePanelExceptions { }
    public void read_settings() throws WizePanelExceptions { }

    /**
     * Reread the wizepanel parameters from physical dispatcher.
     * @throws WizePanelExceptions
     */
    public void exec_update_stats() throws WizePanelExceptions
    {
        send_get_all_wps();
    }
    
    protected boolean exec_cancel(Entry job) throws WizePanelExceptions { return false; } // not supported
    public boolean check_is_ready_to_run() { return true; } // by default dispatcher is ready

    
    private void send_update(final String encoded_firmware) throws WizePanelExceptions
    {
        byte[] decoded = UpiUtils.base642data(encoded_firmware);
        CommCmUpdateDispatcher update = new CommCmUpdateDispatcher(decoded);
        send_to_dispatcher(update);
    }

    /**
     * Expects a JSON object with router IP, port, subnet and gateway keys; a missing key or wrong
     * type throws WizePanelFatalException carrying the raw text.
     */
    private void send_address(String json) throws WizePanelExceptions
    {
        String ip;
        int port;
        String subnet;
        String gateway;

        {
            try
            {
                JSONObject json_data = new JSONObject(json);

                ip = json_data.getString(UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_IP.toString());
                port = json_data.getInt(UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_PORT.toString());
                subnet = json_data.getString(UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_SUBNET.toString());
                gateway = json_data.getString(UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_GATEWAY.toString());
            }
            catch (JSONException e)
            {
                throw new WizePanelFatalException(WizePanelExceptions.ErrorCodes.WP_SERV_INVALID_DATA,json);
            }
        }
        logger.debug("[setaddress] => "+ ip + ":"+port);
        // The command goes to the current address, and the stored params change only after it
        // succeeds, because send_to_dispatcher reads them and throws on failure before the setters
        // run.
        CommCmDispSetIpSettings addr = new CommCmDispSetIpSettings(ip,port,subnet,gateway);
        send_to_dispatcher(addr);
        this.dispatcher.params().setIp(ip);
        this.dispatcher.params().setPort(port);
        this.dispatcher.params().setSubnet(subnet);
        this.dispatcher.params().setGateway(gateway);
        // Pushes the new address to the dispatcher pool with no panel data.
        DispatcherPool.getPool().updateDispatcher(this.dispatcher, null, false, true);
    }

    protected void send_get_all_wps() throws WizePanelExceptions
    {
        // Asks the dispatcher for all its panels; the list is read from the command after the send
        // returns.
        CommCmDispGetWizepanelsAll msg = new CommCmDispGetWizepanelsAll();
        msg.initializeCommandParams();
        send_to_dispatcher(msg);
        
        WizePanelDataList wpdata = new WizePanelDataList(msg.getWizePanelList());

        // set current date/time for last update:
        Date curDate = new Date();
        // Every panel is stamped with one shared Date taken before the loop.
        for (WizePanelItemType wpItem : (List<WizePanelItemType>) (List) wpdata.getWpDataList())
                wpItem.setLastUpdate(curDate);

        process_getwpparams(this.dispatcher, wpdata.getWpDataList());

        DispatcherPool.getPool().updateDispatcher(this.dispatcher, wpdata, true, false);
    }

    /**
     * Does nothing here, so DP_RESTART reports FINISHED without contacting the dispatcher.
     */
    protected void send_reset() throws WizePanelExceptions {/**/}
    
    private long send_image(int wpid, String encoded_image) throws WizePanelExceptions
    {
        final byte[] decoded = UpiUtils.base642data(encoded_image);
        CommCmWizePanelSendBmp msg = new CommCmWizePanelSendBmp(wpid, decoded);
        send_to_dispatcher(msg);
        return msg.getResponseHeader().getTransactionId();
    }
    
    private void send_identify(String identify) throws WizePanelExceptions
    {
        // Identify duration in seconds, given as decimal text.
        int seconds = Integer.parseInt(identify);
        CommCmDispSetAudioVisualIdentify msg = new CommCmDispSetAudioVisualIdentify(seconds);
        send_to_dispatcher(msg);
    }

    private long send_wakeup(int wpid, int seconds) throws WizePanelExceptions
    {
        // Integer division truncates: 90 s gives 1 minute, and anything under 60 s gives 0.
        int minutes = seconds/60; // int. wakeup is in [min].
        CommCmWizePanelSetWakeUpInterval msg = new CommCmWizePanelSetWakeUpInterval(wpid, minutes);
        send_to_dispatcher(msg);
        return msg.getResponseHeader().getTransactionId();
    }
    
    /**
     * Sends a communication command to a dispatcher. Updates the "lastupdate" per job command
     * @param cmd communication command
     * @throws WizePanelExceptions communication exception
     */
    public final void send_to_dispatcher(ACommCommand cmd) throws WizePanelExceptions
    {
        // Holds any communication failure so that the status bookkeeping below runs for both
        // outcomes before the failure is rethrown.
        WizePanelExceptions com_ex = null;
        // A new invoker is created for each command, using this dispatcher's stored IP and port.
        try { new CommInvoker(this.fast_mode).ExecuteCommand(dispatcher.params().getIp(), dispatcher.params().getPort(), cmd); }
        catch (WizePanelExceptions e) { com_ex = e; }

        // update last update and communication status.
        dispatcher.setLastUpdateSuccessful(com_ex == null);
        // The last-update time moves only on success; a failure just clears the success flag.
        if (com_ex == null) dispatcher.setLastUpdate(System.currentTimeMillis());
        
        // Force dispatcher controller to update all "job" related data:
        DispatcherItemType mngDisp = WpDataManager.getManager().getDispatcherById(dispatcher.getId());
        // The manager may hold a separate object for the same id, which is kept in sync here; a
        // null lookup skips this step.
        if (mngDisp != null)
        {
            mngDisp.setLastUpdateSuccessful(dispatcher.isLastUpdateSuccessful());
            mngDisp.setLastUpdate(dispatcher.getLastUpdate());
        }
        if (com_ex != null) throw com_ex;
    }
    
    /**
     * Returns null on any failure, communication or parsing alike, instead of throwing.
     */
    public Version get_version()
    {
        try
        {
            CommCmDispGetFirmwareVer msgVersion = new CommCmDispGetFirmwareVer(); 
            send_to_dispatcher(msgVersion);
            return new Version(msgVersion.getDispFirmwareVer());
        }
        catch (Exception e) { }
        return null;
    }
    
    /**
     * Protocol level of this base action set, logged at construction.
     */
    public int actionProtocolVersion()    { return 1; } 
    
    
    public void register_panels() throws WizePanelExceptions {  }
    protected void kill_all_dispatcher_jobs() throws WizePanelExceptions {  }
    
    protected void update_job_states() throws WizePanelExceptions
    {
    }


    /**
     * Does nothing for a null list. Otherwise it removes entries with serial number 0 from the
     * given list in place, stores the remaining panels in WpDataManager under this dispatcher, and
     * then updates the routing table.
     */
    protected void process_getwpparams(DispatcherItemType dispatcher, List<WizePanelItemType> wplist)
    {
        WpDataManager mngr = WpDataManager.getManager();
        logger.debug("processing getwpparams: "+((wplist == null)?"[null]":("#"+wplist.size())));
        if (wplist == null) return;
        boolean use_static_routing = WpUpiServerStaticFactory.getServerLocator().getBoolean(WpUpiServerLocator.WpUpiServerLocatorPropType.UPI_WP_SERVER_STATIC_ROUTING);
        // Filter 0's:
        for (Iterator<WizePanelItemType> it=wplist.iterator(); it.hasNext();)
        {
            if (it.next().getSerialNo() == 0) it.remove();
        }
        
        // Store on server:
        mngr.addWizePanels(wplist,dispatcher);
        
        // Runs only when static routing is off; the table is saved once at the end if any target
        // was added.
        if (!use_static_routing) // also add on static routing table!
        {
            UpiRoutingHandler handler = WpUpiServerStaticFactory.getRoutingHandler();
            UpiRouterItem item = handler.getRouterById(dispatcher.getId());
            boolean isDirty = false;
            UpiTargetItem titems[] = new UpiTargetItem[wplist.size()];
            for (int i=0; i<wplist.size(); i++)
            {
                WizePanelItemType witem = wplist.get(i);
                titems[i] = new UpiTargetItem(Integer.toString(witem.getSerialNo()));
                titems[i].getParams().copyFrom(witem.params());
                String wpName = Integer.toString(witem.getSerialNo());
                
                // only add entry if its not already known - to keep all other info as is! (last seen, power, temp, ...)
                // (a discovered router that is not in the routing table gets no entries)
                if (item == null || item.getTargetById(wpName) != null) continue;
                isDirty = true;
                UpiTargetItem witm = new UpiTargetItem(wpName);
                item.addTarget(witm);
            }
            if (isDirty) handler.saveRoutingTable();
        }
    }    
    
    /**
     * Outcome of exec: status is always set, trans_id stays 0 except for image and wake-up jobs,
     * and the two flags ask the caller to reread the firmware version or rename its thread.
     */
    class Reply
    {
        public Entry.STATUS status;
        public long trans_id;
        public boolean reread_version = false;
        public boolean update_thread_name = false;
    } 
    
}
