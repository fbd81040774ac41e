/*
 * Keeps one worker thread and the latest panel list per dispatcher, turns send requests into
 * transaction jobs, and wakes the matching worker to deliver them. The single pool is built when
 * the class loads: it reads each dispatcher from WpDataManager and starts its thread. Workers move
 * jobs from ON_SERVER to ON_ROUTER. updateDispatcher, called with each fresh panel list, then
 * settles ON_ROUTER jobs by comparing transaction counters. Both maps are synchronized because
 * send methods and worker threads call in concurrently.
 */
package de.tordelia.wizepanel.prot.upi.engine.dispatchers;

import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelDataList;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerLocator;
import de.tordelia.wizepanel.prot.upi.engine.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.prot.upi.engine.proxy.WpDataManager;
import de.tordelia.wizepanel.prot.upi.engine.transactions.Entry;
import de.tordelia.wizepanel.prot.upi.engine.transactions.TransactionManager;
import de.tordelia.wizepanel.upi.UpiUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DispatcherPool {
	private final static Logger m_logger = Logger.getLogger(DispatcherPool.class);
	/**
	 * Created during class initialization, so the constructor's database reads and thread starts
	 * happen on first use of the class.
	 */
	private final static DispatcherPool pool = new DispatcherPool();
	/**
	 * Keyed by dispatcher id. An entry is only added when missing, so a later call with a
	 * different ip or port keeps the existing thread and its address.
	 */
	private final Map<String, DispatcherThread> d_threads = Collections.synchronizedMap(new HashMap<String, DispatcherThread>());
	private final Map<String, WizePanelDataList> d_wizepanels = Collections.synchronizedMap(new HashMap<String, WizePanelDataList>());

	private DispatcherPool() {
		WpDataManager manager = WpDataManager.getManager();
		for (DispatcherItemType dispatcher: manager.getDispatchers()) {
			WizePanelDataList wp = new WizePanelDataList(manager.getWizepanelsByDispatcher(dispatcher.getId()));
			updateDispatcher(dispatcher, wp);
		}
	}

	public static synchronized DispatcherPool getPool() {
		return pool;
	}

	public void updateDispatcher(DispatcherItemType dispatcher, WizePanelDataList _list) {
		updateDispatcher(dispatcher.getId(), dispatcher.getIp(), dispatcher.getPort(), _list);
	}

	/**
	 * Ensures a running thread exists for the id. Given a list, it also stores it and settles the
	 * dispatcher's ON_ROUTER jobs against the panels' counters. A null list only ensures the
	 * thread.
	 */
	public void updateDispatcher(String dispatcher_id, String ip, int port, WizePanelDataList _list) {
		m_logger.debug("Creating new dispatcher thread for: " + ip + ":" + port);

		// start a new dispatcher
		if (!d_threads.containsKey(dispatcher_id)) {
			DispatcherThread t = new DispatcherThread(dispatcher_id, ip, port);
			d_threads.put(dispatcher_id, t);
			t.start();
			// The initial token makes the new thread run one pass over jobs already waiting
			// ON_SERVER.
			t.wakeMeUp();
		}

		// set wizepanels
		if (_list != null) {
			d_wizepanels.put(dispatcher_id, _list);

			// update transmissions for wps on router
			boolean jobsUpdated = false;
			List<Entry> updateJobs = TransactionManager.getManager().getAllJobs(dispatcher_id, Entry.STATUS.ON_ROUTER);
			if (updateJobs != null && updateJobs.size() > 0) {
				System.err.println("Updating jobs for dispatcher: " + dispatcher_id);
				for (Entry job: updateJobs) {
					WizePanelItemType wp = _list.getById(job.getWpid());
					if (wp == null) {
						if (job.getWpid() == 0) {
							// A serial-0 job requests the panel list; receiving a list completes it.
							TransactionManager.getManager().setJobStatus(job, Entry.STATUS.ON_TARGET);
							jobsUpdated = true;
							continue;
						}
						System.err.println("Oops, WP not found, ID="+job.getWpid());
						continue;
					}
					job.setCommandData("");
					// Each job stores the panel's completed count from when it was queued.
					// Example: with 5 stored, a panel now reporting 6 means the job landed
					// (ON_TARGET), 4 means the counter went back (ERROR), and 5 leaves it
					// ON_ROUTER for a later list.
					if (wp.getCompletedTransactions() > job.getCompletedTransactions()) {
						TransactionManager.getManager().setJobStatus(job, Entry.STATUS.ON_TARGET);
						jobsUpdated = true;
					}
					else if (wp.getCompletedTransactions() < job.getCompletedTransactions()) {
						TransactionManager.getManager().setJobStatus(job, Entry.STATUS.ERROR);
					}
				}
			}
			// A finished job frees its panel, because the worker holds back ON_SERVER jobs for any
			// panel that still has one ON_ROUTER, so the queue is run again.
			if (jobsUpdated) {
				run_dispatcher_queue(dispatcher_id);
			}
		}
	}

	/**
	 * The panel's current completed and failed counts become the job's baseline; an unknown panel
	 * gets 0 and 0. Returns the transaction id from TransactionManager.
	 */
	public String sendWakeUpTime(String dispatcher_id, int wpserial, String _target_value) {
		int to = 0;
		int fa = 0;
		WizePanelItemType w = getWizePanel(dispatcher_id, wpserial);
		if (w == null) {
			m_logger.debug("Oops, dispatcher("+dispatcher_id+") does not know target("+wpserial+").");
		}
		else {
			to = w.getCompletedTransactions();
			fa = w.getFailedTransactions();
		}
		m_logger.debug("Dispatcher["+dispatcher_id+"] new wakeuptime job: " + wpserial + " (isnull="+(w==null)+")");
		dispatcher_id = check_dispatcher(dispatcher_id, wpserial);

		int retries = WpUpiServerStaticFactory.getServerLocator().getInt(WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_MAX_TRANSMISSIONS);
		// Command 0 is the wake-up job, carrying the target value text that the worker parses as
		// JSON.
		String entry_id = TransactionManager.getManager().add(0, 1,
				retries,
				dispatcher_id, wpserial, _target_value, Entry.STATUS.ON_SERVER, to, fa);

		run_dispatcher_queue(dispatcher_id);

		return entry_id;
	}

	public String sendImage(String dispatcher_id, int serial, byte[] data) {
		WizePanelItemType w = getWizePanel(dispatcher_id, serial);
		m_logger.debug("Dispatcher["+dispatcher_id+"] new image job: " + serial);
		dispatcher_id = check_dispatcher(dispatcher_id, serial);
		int to = 0;
		int fa = 0;
		if (w != null) {
			to = w.getCompletedTransactions();
			fa = w.getFailedTransactions();
		}
		int retries = WpUpiServerStaticFactory.getServerLocator().getInt(WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_MAX_TRANSMISSIONS);
		// Command 1; the image bytes are stored as base64 text and decoded again by the worker
		// before sending.
		String entry_id = TransactionManager.getManager().add(1, 1, retries,
				dispatcher_id, serial, UpiUtils.data2base64(data), Entry.STATUS.ON_SERVER,
				to, fa);

		run_dispatcher_queue(dispatcher_id);

		return entry_id;
	}

	public String sendGetWPParams(String dispatcher_id) {
		m_logger.debug("Dispatcher["+dispatcher_id+"] new getwpparams job");
		// Command 2 targets serial 0, which updateDispatcher treats as the list request, and
		// passes a fixed 2 where the other jobs pass the configured transmission count.
		String entry_id = TransactionManager.getManager().add(2, 0, 2,
				dispatcher_id, 0, "", Entry.STATUS.ON_SERVER, 0, 0);

		run_dispatcher_queue(dispatcher_id);

		return entry_id;
	}

	/**
	 * Returns the given dispatcher unchanged.
	 */
	private String check_dispatcher(String dispatcher_id, int wpserial) {
		return dispatcher_id;
	}

	/**
	 * Only queues a wake-up token; sending happens on the dispatcher threads. A null id wakes
	 * every thread, and an unknown id does nothing.
	 */
	public void run_dispatcher_queue(String dispatcher_id) {
		if (dispatcher_id == null) {
			for (DispatcherThread t: d_threads.values()) {
				t.wakeMeUp();
			}
		}
		else {
			DispatcherThread dt = d_threads.get(dispatcher_id);
			if (dt != null) {
				dt.wakeMeUp();
			}
		}
	}

	/**
	 * Linear search of the dispatcher's stored list by serial number; a list must already be
	 * stored for that dispatcher. Returns null when no panel matches.
	 */
	private WizePanelItemType getWizePanel(String dispatcher_id, int wpserial) {
		m_logger.debug("getWizePanel: " + d_wizepanels.get(dispatcher_id).getWpDataList());
		for (WizePanelItemType w: d_wizepanels.get(dispatcher_id).getWpDataList()) {
			if (w.getSerialNo() == wpserial) {
				return w;
			}
		}

		return null;
	}
}
