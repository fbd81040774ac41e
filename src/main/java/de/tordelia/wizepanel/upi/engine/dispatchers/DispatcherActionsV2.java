/*
 * Implements protocol version 2 of the dispatcher actions: each action builds a Comm command,
 * initializes it, sends it with send_to_dispatcher and then reads any results from that same
 * command object. The stats field keeps the latest statistics snapshot. update_stats refreshes it;
 * check_is_ready_to_run and register_panels call update_stats before reading limits, and
 * exec_get_errors uses its uptime to date errors. Data and display-update jobs go out through
 * exec_special and come back as dispatcher transaction ids. update_job_states later matches those
 * ids against the dispatcher's transaction list to move jobs to ON_TARGET or back to ON_SERVER.
 */
package de.tordelia.wizepanel.upi.engine.dispatchers;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.prot.comm.CommCmCancelTransactions;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetErrors;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetSettings;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetStats;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetTransactions;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetWizepanelsAll;
import de.tordelia.wizepanel.prot.comm.CommCmDispRestart;
import de.tordelia.wizepanel.prot.comm.CommCmDispSubscribeList;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendData;
import de.tordelia.wizepanel.prot.comm.types.ErrorEntry;
import de.tordelia.wizepanel.prot.comm.types.SendDataHeader;
import de.tordelia.wizepanel.prot.comm.types.StatsEntry;
import de.tordelia.wizepanel.prot.comm.types.TransactionStatus;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelDataList;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.server.Warnings;
import de.tordelia.wizepanel.server.WpDataManager;
import de.tordelia.wizepanel.upi.engine.transactions.Entry;
import de.tordelia.wizepanel.upi.engine.transactions.TransactionManager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class DispatcherActionsV2 extends DispatcherActions {
	/**
	 * Threshold of 100 * 1024 = 102400; check_is_ready_to_run refuses to run when free data memory
	 * is at or below it.
	 */
	private static final int MIN_FREE_DATA_MEMORY = 100 * 1024;

	/**
	 * Latest statistics snapshot, replaced on each update_stats; an uptime_secs of zero skips the
	 * restart comparison there.
	 */
	private StatsEntry stats = new StatsEntry();
	
	public DispatcherActionsV2(DispatcherItemType dispatcher, boolean fast_mode, Logger logger) {
		super(dispatcher, fast_mode, logger);
	}

	@Override
	public int actionProtocolVersion() { return 2;}

	@Override
	protected Reply exec_special(Entry e) throws WizePanelExceptions {
		Reply rep = new Reply();

		// Both handled commands hand the job to the dispatcher and mark it ON_ROUTER with the
		// dispatcher's transaction id, which update_job_states uses later to find its status.
		switch(e.getCommand()) {
		case WP_DATA:
			rep.trans_id = send_data(e.getWpid(), e.getCommandData());
			rep.status = Entry.STATUS.ON_ROUTER;
			break;
		case WP_SCREEN_UPDATE_METHOD:
			rep.trans_id = send_screen_update_method(e.getWpid(), e.getCommandData());
			rep.status = Entry.STATUS.ON_ROUTER;
			break;
		default:
			// send everything else to base class
			return super.exec_special(e);
		}
		return rep;
	}

	@Override
	public Entry get_next_job() {
		// Returns the first ON_SERVER job for this dispatcher in the order getAllJobs yields them,
		// or null when there is none.
		List<Entry> jobs = TransactionManager.getManager().getAllJobs(dispatcher.getId(), Entry.STATUS.ON_SERVER);
		if (!jobs.isEmpty()) {
			return jobs.get(0);
		}
		return null;
	}

	@Override
	protected boolean exec_cancel(Entry entry) throws WizePanelExceptions {
		CommCmCancelTransactions cmd = new CommCmCancelTransactions();
		cmd.initializeCommandParams();
		cmd.addTransaction(entry.getDispatcherTransactionId());

		send_to_dispatcher(cmd);

		// Counts as cancelled only if the dispatcher reports exactly one cancelled transaction for
		// the single id sent.
		return (cmd.getTransactionsCancelled() == 1);
	}

	@Override
	protected void send_get_all_wps() throws WizePanelExceptions {
		CommCmDispGetWizepanelsAll cmd = new CommCmDispGetWizepanelsAll();
		cmd.initializeCommandParams();
		cmd.setExtended(true);

		send_to_dispatcher(cmd);

		WizePanelDataList wp_list = new WizePanelDataList(cmd.getWizePanelList());

		Date d = new Date();
		// Unchecked double cast that reinterprets the list elements as WizePanelItemType; all
		// panels share the one Date, so the batch gets the same last-update time.
		for(WizePanelItemType w : (List<WizePanelItemType>) (List) wp_list.getWpDataList())
			w.setLastUpdate(d);

		process_getwpparams(dispatcher, wp_list.getWpDataList());
		DispatcherPool.getPool().updateDispatcher(dispatcher, wp_list, false, false);
	}

	@Override
	public void update_stats() throws WizePanelExceptions {
    	CommCmDispGetStats cmd = new CommCmDispGetStats();
		cmd.initializeCommandParams();
		send_to_dispatcher(cmd);

		// Restart detection: for example, a previous uptime of 5000 and a new uptime of 120 means
		// the dispatcher restarted, so its error log is read. Errors from that read are dropped so
		// the stats update still completes.
		if (stats.uptime_secs != 0) {
			/* if now we have less uptime than before, reset was performed */
			if (cmd.getStats().uptime_secs < stats.uptime_secs) {
				logger.warn("DispatcherReset4: last_uptime:" + stats.uptime_secs + " now: " + cmd.getStats().uptime_secs);
				try {
					exec_get_errors();
				}
				catch (WizePanelExceptions ex) { }
			}
		}

		stats = cmd.getStats();

		// The limit is written both to this dispatcher and to the instance held by WpDataManager,
		// which is null when the manager has no dispatcher with this id.
		dispatcher.params().setMaxWP(stats.max_number_targets);

		DispatcherItemType d = WpDataManager.getManager().getDispatcherById(dispatcher.getId());
		if (d != null) {
			d.params().setMaxWP(stats.max_number_targets);
		}

		// calculate used data memory
		data_memory = stats.max_data_memory - stats.free_data_memory;

		logger.info("STATS: " + cmd.getStats().toCondensedString());
	}

	@Override
	public void read_settings() throws WizePanelExceptions {
		CommCmDispGetSettings cmd = new CommCmDispGetSettings();
		cmd.initializeCommandParams();
		send_to_dispatcher(cmd);

		// The DHCP flag is copied to both dispatcher objects, as update_stats does for the panel
		// limit.
		dispatcher.params().setDHCP(cmd.getSettings().DhcpIsOn);
		DispatcherItemType d = WpDataManager.getManager().getDispatcherById(dispatcher.getId());
		if (d != null) {
			d.params().setDHCP(cmd.getSettings().DhcpIsOn);
		}

		logger.info("SETTINGS: " + cmd.getSettings().toCondensedString());
	}

	// send data to the dispatcher
	private long send_data(int panel_id, String encoded_data) throws WizePanelExceptions {
		// DataCommand turns the encoded string into the payload bytes and the header type.
		DataCommand cmd = new DataCommand(encoded_data);

		CommCmWizePanelSendData send = new CommCmWizePanelSendData(panel_id, cmd.bytes());
		send.header().setType(cmd.type());

		// if transferring an image, tell the dispatcher it's a PNG
		if (send.header().type() == SendDataHeader.Type.IMAGE) {
			send.header().setCompression(SendDataHeader.Compression.PNG.value);
		}

		send_to_dispatcher(send);

		return send.getResponseHeader().getTransactionId();
	}

	// send update method to the dispatcher
	private long send_screen_update_method(int panel_id, String encoded_data) throws WizePanelExceptions  {
		// The payload string goes into the header unchanged with compression NONE, unlike
		// send_data, which decodes it through DataCommand.
		CommCmWizePanelSendData send = new CommCmWizePanelSendData();
		send.setWizePanelID(panel_id);
		send.header().setType(SendDataHeader.Type.DISPLAY_UPDATE.value);
		send.header().setCompression(SendDataHeader.Compression.NONE.value);
		send.header().setPayload(encoded_data);
		send_to_dispatcher(send);

		return send.getResponseHeader().getTransactionId();
	}

    @Override
	public boolean check_is_ready_to_run() {
    	try {
			// Stats are refreshed first, and any failure while reading them counts as not ready.
			update_stats();
		} catch (WizePanelExceptions e) {
			logger.debug(e);
			return false;
		}

    	// check for zero count of all
    	if (stats.free_data_memory == 0 || stats.free_number_commands == 0 || stats.free_number_target_data == 0 || stats.free_number_targets == 0) {
    		logger.debug("WAITING: " + "zero");
    		return false;
    	}

    	// check if below minimum data space
    	if (stats.free_data_memory <= MIN_FREE_DATA_MEMORY) {
    		logger.debug("WAITING: " + "memory");
    		return false;
    	}

    	return true;
	}


	@Override
	protected void update_job_states() throws WizePanelExceptions {
		List<Entry> onRouter = TransactionManager.getManager().getAllJobs(dispatcher.getId(), Entry.STATUS.ON_ROUTER);
		// With no ON_ROUTER jobs, no query is sent to the dispatcher.
		if (onRouter.size() == 0)
			return;

		logger.info("Updating jobs: #" + onRouter.size());

    	// read status from all transactions
        CommCmDispGetTransactions cmd = new CommCmDispGetTransactions();
        cmd.initializeCommandParams();
        send_to_dispatcher( cmd );
        Map<Long, TransactionStatus> map = cmd.getTransactions();

        // reset calculated data memory
		calc_data_memory = 0;

		for ( Entry j : onRouter ) {
			TransactionStatus status = map.get( j.getDispatcherTransactionId() );
			// The dispatcher no longer knows this transaction, so the job returns to ON_SERVER to
			// be sent again.
			if ( status == null) {
				logger.warn("DispatcherReset5(wp: " + j.getWpid() + " transid: " + j.getId() + ")");
				TransactionManager.getManager().setJobStatus( j , Entry.STATUS.ON_SERVER );
			}
			else if ( status.errorCode() == 36 || status.errorCode() == 30 ) {
				kill_all_dispatcher_jobs();
				return;
			}
			else {
				// A finished job with error 0 becomes ON_TARGET; any other error code sends it
				// back to ON_SERVER.
				if ( status.isFinished() ) {
					logger.info( "Updating job-status: for " + j.getId() + " | " + status.toString() );

					// set the appropriate status on the server-side
					if ( status.errorCode() == 0 )
						TransactionManager.getManager().setJobStatus( j , Entry.STATUS.ON_TARGET);
					else
						TransactionManager.getManager().setJobStatus( j , Entry.STATUS.ON_SERVER);
				} else {
					// calculate used data space
					String payload =  j.getCommandData();
					// Estimates decoded bytes as three per four characters after integer division,
					// for example 402 chars gives 402 / 4 * 3 = 300.
					if (payload != null)
						calc_data_memory += (payload.length() / 4 * 3);

					if (status.retransmissions() != 0) {
						logger.debug("Retransmission(" + j.getId() + "): " + status.toString());
					}
				}

				// remove from map
				map.remove( j.getDispatcherTransactionId() );
			}
		}

		// if there are some jobs left
		if ( map.size() != 0 ) {
			// Entries still in the map are dispatcher transactions that matched no ON_ROUTER job,
			// and all of them are cancelled in one command.
			CommCmCancelTransactions kill_cmd = new CommCmCancelTransactions();
			for ( long key : map.keySet() ) {
				logger.debug( "KILLING unknown job: " + map.get(key).toString() );
				kill_cmd.addTransaction( key );
			}

			send_to_dispatcher(kill_cmd);
		}


		// cleanup all transactions on dispatcher
		cmd = new CommCmDispGetTransactions();
		// A second query with the cleanup flag is sent after all status updates and cancels.
		cmd.setCleanUp();
		send_to_dispatcher(cmd);
	}


	@Override
	public void exec_get_errors() throws WizePanelExceptions {
		CommCmDispGetErrors cmd = new CommCmDispGetErrors();
		cmd.initializeCommandParams();

		// The finally block sends the same command again with cleanup set, so the dispatcher's
		// error log is cleared even when reading or logging fails.
		try {
			send_to_dispatcher(cmd);
	    	if (cmd.getErrors().size() != 0) {
		    	Date d = new Date();
			  	long now = System.currentTimeMillis();
	    		// Error time is now minus uptime plus the error's runtime: with an uptime of 3600
	    		// s and a runtime of 600 s, the error is dated 3000 s ago.
	    		for(ErrorEntry e : (List<ErrorEntry>) (List) cmd.getErrors()) {
	    			// error time = start of dispatcher + runtime of the error
	    			d.setTime(now - (stats.uptime_secs * 1000L) + (e.getRuntimeSecs() * 1000L));

	    			logger.info("ERRORLOG(" + WpTimeUtils.date2str(d) + "): " + e.toString());
	    		}
	    	}
		}
		finally {
			// cleanup errorlog
			cmd.doCleanup(true);
			send_to_dispatcher(cmd);
		}
	}

	@Override
	protected void send_reset() throws WizePanelExceptions {
    	CommCmDispRestart cmd = new CommCmDispRestart();
		cmd.initializeCommandParams();
		send_to_dispatcher(cmd);
	}

	@Override
	public void register_panels() throws WizePanelExceptions {
    	List<WizePanelItemType> existWPs = WpDataManager.getManager().getWizepanelsByDispatcher(dispatcher.getId());
		logger.info("Registering panels: " + existWPs.size());

    	// With no panels assigned, the method returns before stats are read or anything is sent.
    	if (existWPs.size() == 0)
    		return;

    	update_stats();

		// warn if there are more wps than we are allowed to register
		if (stats.max_number_targets < existWPs.size()) {
			Warnings.getInstance().addWarning( dispatcher.getId(), "Trying to register " + existWPs.size() + " panels. Only " + (stats.max_number_targets) + " are allowed and will be registered.");
		}

		CommCmDispSubscribeList cmd = new CommCmDispSubscribeList();
		// Only the first max_number_targets panels in list order are subscribed: with 10 panels
		// and a limit of 8, panels 0 to 7 are sent and the warning above is logged.
		for (int i=0; (i < stats.max_number_targets) && (i < existWPs.size()); i++) {
			cmd.add(existWPs.get(i).getSerialNo());
		}

		send_to_dispatcher(cmd);
	}

	@Override
	protected void kill_all_dispatcher_jobs() throws WizePanelExceptions {
		logger.warn( "KILLING ALL JOBS" );
        // The cancel command is sent with no transaction ids added, unlike exec_cancel, which adds
        // one.
        CommCmCancelTransactions kill_cmd = new CommCmCancelTransactions();
        kill_cmd.initializeCommandParams();
		send_to_dispatcher( kill_cmd );
	}

}
