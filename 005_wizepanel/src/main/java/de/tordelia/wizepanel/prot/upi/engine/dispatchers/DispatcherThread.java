/*
 * Delivers one dispatcher's queued jobs over the UPI protocol. run blocks on a queue of wake-up
 * tokens filled by wakeMeUp. Each token starts a pass that reads the job tables from
 * TransactionManager, sends one job through the matching send method and records its new status.
 * The send methods share send_to_dispatcher and signal failure by throwing, which the pass turns
 * back into ON_SERVER. A successful panel-list request feeds the new list into
 * DispatcherPool.updateDispatcher.
 */
package de.tordelia.wizepanel.prot.upi.engine.dispatchers;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelGetSettings;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendBmp;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSetWakeUpInterval;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;
import de.tordelia.wizepanel.prot.data.WizePanelDataList;
import de.tordelia.wizepanel.prot.upi.engine.proxy.WpDataManager;
import de.tordelia.wizepanel.prot.upi.engine.requestservice.WpGetWpParamsRequester;
import de.tordelia.wizepanel.prot.upi.engine.transactions.Entry;
import de.tordelia.wizepanel.prot.upi.engine.transactions.TransactionManager;
import de.tordelia.wizepanel.prot.upi.res.WpUpiProtocolFacade;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;
import de.tordelia.wizepanel.upi.UpiUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * One worker per dispatcher. It sleeps on the fifo and, when woken, sends that dispatcher's
 * ON_SERVER jobs one at a time until none are sendable or a send fails.
 */
class DispatcherThread extends Thread {
	private static final String FAILED_EXCEPTION = "send-failed";
	/**
	 * Unbounded, so put never blocks on capacity and the thread can wake itself from inside a
	 * pass; the token value is unused.
	 */
	private final BlockingQueue<Integer> fifo = new LinkedBlockingQueue<Integer>();
	private final String id;
	private final String ip;
	private final int port;
	private static final Logger logger = Logger.getLogger(DispatcherThread.class);

	public DispatcherThread(String id, String ip, int port) {
		this.id = id;
		this.ip = ip;
		this.port = port;
	}

	@Override
	public void run() {
		Entry entry;
		while (true) {
			try {
				// Interrupts are swallowed and the loop resumes waiting, so interrupting does not
				// stop the thread.
				fifo.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}

			while (true) {
				String debug_prefix = "ip="+ip+":"+port+": ";
				logger.debug(debug_prefix);

				List<Entry> jobs = TransactionManager.getManager().getAllJobs(id, Entry.STATUS.ON_SERVER);
				List<Entry> sent_jobs = TransactionManager.getManager().getAllJobs(id, Entry.STATUS.ON_ROUTER);

				// remove from jobs all currently in sent_jobs
				Iterator<Entry> itJobs = jobs.iterator();
				while (itJobs.hasNext()) {
					Entry job = itJobs.next();
					for (Entry jobSent : sent_jobs) {
						if (job.getWpid() == jobSent.getWpid()) {
							itJobs.remove();
							break;
						}
					}
				}

				// get an entry
				logger.debug(debug_prefix+"# new jobs: " + jobs.size());
				if (jobs.isEmpty()) {
					break;
				}
				entry = jobs.get(0);

				// After a successful send the job becomes ON_ROUTER. Any exception, including a
				// JSON parse error, leaves it ON_SERVER and ends the pass, so it is retried on the next wake-up. An
				// unknown command counts as sent.
				Entry.STATUS status = Entry.STATUS.ON_ROUTER;
				logger.debug(debug_prefix+"action: " + entry.getCommand());
				try {
					switch (entry.getCommand()) {
					case 0: send_wakeup(entry.getWpid(), entry.getCommandData()); break;
					case 1: send_image(entry.getWpid(), entry.getCommandData()); break;
					case 2: send_getwpparams(debug_prefix); break;
					}
				} catch (Exception e) {
					status = Entry.STATUS.ON_SERVER;
					logger.debug(debug_prefix+"BAD");
				}

				// -1 means no limit. Otherwise every attempt uses one, whether sent or failed;
				// starting at 4, the fourth attempt reaches 0 and the job becomes STARVED whatever
				// its send result.
				if (entry.getRemainingTransmissions() != -1) {
					entry.setRemainingTransmissions(entry.getRemainingTransmissions() - 1);
					if (entry.getRemainingTransmissions() == 0) {
						status = Entry.STATUS.STARVED;
					}
				}

				TransactionManager.getManager().setJobStatus(entry, status);
				if (status == Entry.STATUS.ON_SERVER) {
					break;
				}
			}
		}
	}

	/**
	 * Maps both a false result and a WizePanelExceptions to false; any other exception propagates
	 * to run.
	 */
	private boolean send_to_dispatcher(String ip, int port, ACommCommand cmd) {
		try {
			if (!(new WpUpiProtocolFacade()).send(ip, port, cmd)) {
				return false;
			}
		} catch (WizePanelExceptions e) {
			return false;
		}

		return true;
	}

	private void send_wakeup(int wpid, String minutes) throws Exception {
		JSONObject json = new JSONObject(minutes);
		// The target value is read in seconds and sent in whole minutes by integer division, e.g.
		// 150 s becomes 2 and 59 s becomes 0.
		int secs = json.getInt(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_VALUE.toString()); // in seconds
		CommCmWizePanelSetWakeUpInterval cmd = new CommCmWizePanelSetWakeUpInterval(wpid, secs / 60);
		logger.debug("send-wakeup: " + secs + " [secs]");
		if (!send_to_dispatcher(this.ip, this.port, cmd)) {
			throw new Exception(FAILED_EXCEPTION);
		}
	}

	private void send_getwpparams(String debug_prefix) throws Exception {
		CommCmWizePanelGetSettings cmd = new CommCmWizePanelGetSettings();
		cmd.initializeCommandParams();
		boolean ok = send_to_dispatcher(this.ip, this.port, cmd);
		logger.debug(debug_prefix+"  "+(ok?"OK":"ERR"));
		if (!ok) {
			throw new Exception(FAILED_EXCEPTION);
		}
		else {
			// Runs before run sets this job's status, so the job is still ON_SERVER while
			// updateDispatcher settles the older ON_ROUTER jobs.
			WizePanelDataList l = new WizePanelDataList(cmd.getWizePanelList());
			DispatcherItemType d = WpDataManager.getManager().getDispatcherByIpAndPort(this.ip, this.port);
			d.setId(this.id);
			WpGetWpParamsRequester.process_getwpparams(d, l.getWpDataList());
			// This may call run_dispatcher_queue and put a token on this thread's own queue, which
			// only triggers one more pass.
			DispatcherPool.getPool().updateDispatcher(id, ip, this.port, l);
		}
	}

	private void send_image(int wpid, String data) throws Exception {
		byte[] _data = UpiUtils.base642data(data);
		CommCmWizePanelSendBmp cmd = new CommCmWizePanelSendBmp(wpid, _data);
		if (!send_to_dispatcher(this.ip, this.port, cmd)) {
			throw new Exception(FAILED_EXCEPTION);
		}
	}

	/**
	 * Retries until the token is queued, so an interrupt cannot drop a wake-up.
	 */
	public void wakeMeUp() {
		while (true) {
			try {
				this.fifo.put(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}
			break;
		}
	}
}
