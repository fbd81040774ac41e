/*
 * Runs a repeated transmission test on its own thread. In each run it picks the next suitable
 * image or template for every target and uploads it to the server. It then polls the server for
 * each job's transaction state until all jobs are final or the run's time limit passes, and counts
 * good and bad runs per target. The view drives it from another thread through enough, play,
 * removeTarget and the setters, while run loops on this thread; the job maps are
 * ConcurrentHashMaps that both threads touch. Progress goes to the view and, when a file name is
 * given, to an appended log file.
 */
package de.tordelia.wizepanel.ide.test;

import de.tordelia.wizepanel.ide.model.Target;
import de.tordelia.wizepanel.ide.wpserver.WPServer;
import de.tordelia.wizepanel.upi.client.WpUpiClient;
import de.tordelia.wizepanel.upi.client.WpUpiClientRequestStatus;
import de.tordelia.wizepanel.upi.types.TargetParameters;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessTask extends Thread {
	private static final Logger logger = LogManager.getLogger(ProcessTask.class);
	
	/**
	 * Lifecycle of one uploaded job as the server reports it. Constant names must match the
	 * server's status text, since that text is parsed with valueOf. States with is_final false
	 * keep being polled and final states stop polling; only ON_TARGET counts as a good run.
	 */
	public enum JobState {
		
		NONE(false),			// Initial
		ON_SERVER(false),	// Stored at server, waiting for transmission by router
		ON_ROUTER(false),	// Stored on dispatcher, waiting for transmission to target
		
		ON_TARGET(true),
		ERROR(true),
		OVERWRITTEN(true), 	// Job overwritten by newer job for same target
		CANCELLED(true),		// Job cancelled by test program
		;
		
		public final boolean is_final;
		
		private JobState(boolean is_final) {
			this.is_final = is_final;
		}
	};
	
	
	
	
	/**
	 * Cleared by enough or when a run finds nothing to send. It is volatile because it is written
	 * from the view's thread and read by this thread.
	 */
	private volatile boolean running = true;
	
	private final TabTest view;
	/**
	 * -1 means run until stopped; any other value is the number of runs.
	 */
	private int number_of_runs;
	/**
	 * Time limit of a single run, in minutes.
	 */
	private final int max_run_duration;
	
	private BufferedWriter log_file = null;
	
	// Keep track of next available image per target
	private final Map<String, Integer> current_image = new ConcurrentHashMap<String, Integer>();
	
	
	/**
	 * Per-run map from target row to the job id returned by the upload. Its key set decides which
	 * targets the wait loop polls.
	 */
	private final Map<TargetStats, String> jobs = new ConcurrentHashMap<TargetStats, String>();
	/**
	 * Last known state of each job in jobs. Entries start at NONE and are replaced when polling
	 * reports a change.
	 */
	private final Map<TargetStats, JobState> job_states = new ConcurrentHashMap<TargetStats, JobState>();
	
	// For keeping track of jobs at routers
	private final Map<String, Integer> routers = new ConcurrentHashMap<String, Integer>();
	
	public static final String RUN_OUTCOME_ABORTED = "ABORTED";
	public static final String RUN_OUTCOME_FINISHED = "FINISHED";
	public static final String RUN_OUTCOME_TIMEDOUT = "TIMEDOUT";
	
	private static final String SLEEP_SECS = "de.tordelia.wizepanel.ide.test.update_interval";
	/**
	 * Poll interval of the wait loop in seconds; the system property named by SLEEP_SECS can
	 * override it.
	 */
	private int sleep_secs = 10;
	
	
	private boolean do_ask_pause = false;
	/**
	 * Set at the start of each paused gap between runs and cleared by play. It is volatile for the
	 * same cross-thread reason as running.
	 */
	private volatile boolean do_pause = false;
	
	private boolean do_overlay = false;
	
	private boolean restart_dispatchers = false;
	
	private int pause_between_runs = 0;
	
	/**
	 * 0 disables the limit; otherwise a target with at least this many bad runs is skipped in
	 * later runs.
	 */
	private int stop_panel_after_nr_bad_runs = 0;
	
	
	/**
	 * Validates the limits, opens the log file in append mode and seeds the per-target image
	 * offsets. Throws on an invalid limit or when the log file cannot be opened.
	 */
	public ProcessTask(TabTest view, String log_filename,
			int number_of_runs, int max_run_duration,
			boolean do_ask_pause, boolean do_overlay,
			boolean restart_dispatchers, int pause_between_runs,
			int stop_panel_after_nr_bad_runs,
			boolean advance_image
			) throws Exception
	{
		this.view = view;
		this.number_of_runs = number_of_runs;
		this.max_run_duration = max_run_duration;
		this.do_ask_pause = do_ask_pause;
		this.do_overlay = do_overlay;
		this.restart_dispatchers = restart_dispatchers;
		this.pause_between_runs = pause_between_runs;
		this.stop_panel_after_nr_bad_runs = stop_panel_after_nr_bad_runs;
		
		if(number_of_runs < (-1)) {
			throw new Exception("Number of runs must be >= -1");
		}
		
		if(max_run_duration < 1) {
			throw new Exception("Maximum run duration must be >= 1");
		}
				
		if(log_filename != null && !log_filename.isEmpty()) {
			final FileWriter fstream = new FileWriter(log_filename, true);
			this.log_file = new BufferedWriter(fstream);
			this.log_file.write("--\n");
			log("NEW TEST");
		}
		
		// Target i gets i calls. With every image suitable, the first run sends index 0 to target
		// 0, index 1 to target 1 and index 2 to target 2.
		if(advance_image) {
			// Set next image to appropriate offset
			// This is to avoid transmitting same image to each target on first run
			synchronized(view.targets()) {
				for(int i=0; i<view.targets().size(); i++) {
					final TargetStats t = view.targets().get(i);
					for(int n=0; n<i; n++) {
						get_next_image(t);
					}
				}
			}
		}
		
		try {
			// A missing or non-numeric property leaves the default of 10 seconds.
			if(System.getProperty(SLEEP_SECS) != null) {
				sleep_secs = Integer.parseInt(System.getProperty(SLEEP_SECS));
			}
		} catch(NumberFormatException e) {
		}
	}

	/**
	 * Thread body: resets the per-target counters, optionally restarts routers, then performs runs
	 * until the count is reached or running is cleared. Finally it logs a summary and reports
	 * completion to the view.
	 */
	@Override
	public void run() {
		int run_nr = 0;
		
		// Only FINISHED and TIMEDOUT are tallied. Aborted runs skip the put through continue, so
		// get never meets a missing key.
		final Map<String, Integer> result_summary = new TreeMap<String, Integer>();
		
		result_summary.put(RUN_OUTCOME_FINISHED, 0);
		result_summary.put(RUN_OUTCOME_TIMEDOUT, 0);
		
		synchronized(view.targets()) {
			for(TargetStats t: view.targets()) {
				t.good_runs = 0;
				t.bad_runs = 0;
				t.good_radio = 0;
				t.bad_radio = 0;
			}
		}
		
		if(restart_dispatchers) {
			restart_all_dispatchers();
		}
		
		while(running) {
			try {
				run_nr++;
				// With number_of_runs 3, run_nr 4 ends the test; -1 never ends it here.
				if(number_of_runs != -1 && run_nr > number_of_runs) {
					view.testFinished("Test finished ("+Calendar.getInstance().getTime().toString()+")", true);
					running = false;
				} else {
					// Waiting happens only between runs, never before the first one.
					if(run_nr > 1) {
						if(do_ask_pause) {
							do_pause = true;
							// Waits, checking every second, until play() clears do_pause or
							// enough() clears running.
							view.askDoNext();
							while(do_pause && running) {
								sleep_secs(1);
							}
						} else
						if(pause_between_runs > 0) {
							sleep_secs(pause_between_runs);
						}
					}
					
					if(running) {
						view.setCurrentRun(run_nr);

						final long start_ms = System.currentTimeMillis();
						
						final String result = single_run(run_nr);
						
						// An aborted run has already cleared running and informed the view, so the
						// loop only re-checks running and exits.
						if(result.equals(RUN_OUTCOME_ABORTED)) {
							continue;
						}
						
						view.setProgress(0, 0);
						
						result_summary.put(result, result_summary.get(result)+1);
						
						view.setRunOutCome(result);
						
						// Whole minutes, rounded down: 150 seconds is logged as 2m.
						final long duration = ((System.currentTimeMillis()-start_ms)/1000)/60;
						log(result+" "+duration+"m");
					} else {
						log("CANCELLED");
						view.testFinished("Cancelled", false);
					}
				}
			} catch(Exception e) {
				// An exception ends only the current iteration; the loop goes on while running
				// holds.
				logger.fatal("BAD", e);
			}
		}
		
		log("TEST SUMMARY");

		for(String key : result_summary.keySet()) {
			log("  + "+key+":\t "+result_summary.get(key));
		}
		
		// Signals completion again, with no message, after the summary has been written.
		view.testFinished(null, true);

		if(this.log_file != null) {
			try {
				this.log_file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends one item to each eligible target, waits for the jobs and returns FINISHED, TIMEDOUT or
	 * ABORTED. When there is nothing to send, it also clears running before returning ABORTED.
	 */
	private String single_run(int run_nr)
	{
		// Per-run state starts empty, so job ids from an earlier run are never polled.
		jobs.clear();
		job_states.clear();
		
		routers.clear();
		
		log("RUN "+run_nr+"/"+number_of_runs);
		
		log("Sending images...");
		view.setStatus("Sending images...");
		view.setProgress(0, 0);
		// Locks the same list object that the other methods here lock when walking the targets.
		synchronized(view.targets()) {
			for(TargetStats t: view.targets()) {
				final Target target = t.target;
				
				// Check max. bad runs
				if(stop_panel_after_nr_bad_runs > 0 && t.bad_runs >= stop_panel_after_nr_bad_runs) {
					view.setTargetStatus(t, "TOO MANY BAD RUNS");
					log("  + "+target.getParams().getName()+": TOO MANY BAD RUNS");
					continue;
				}
				
				final SelectedContent content = get_next_image(t);
				log("  + "+target.getParams().getName()+": "+(null==content?"--not-found":content.file.getName()));
				if(null == content) {
					view.setTargetImage(t, null);
					continue;
				}

				view.setStatus("Sending image to "+target.getParams().getName());
				
				// routers serves as a set of router ids used in this run. Only its keys are read,
				// by update_dispatcher_jobs.
				routers.put(target.getRouter().getId(), 0);
				try {
					// The overlay text is the run number when overlay is on, otherwise null.
					final String id = content.sendImage(target, run_nr, do_overlay ? String.valueOf(run_nr): null);
					// Only a returned job id enrols the target for polling. A null id or an
					// exception marks it ERROR and leaves it out of this run's results.
					if(id != null) {
						jobs.put(t, id);
						job_states.put(t, JobState.NONE);
						log("    => "+id);
						view.setTargetImage(t, content);
					} else {
						view.setTargetStatus(t, JobState.ERROR.name());
					}
				} catch (Exception e) {
					view.setTargetStatus(t, JobState.ERROR.name());
					e.printStackTrace();
					log("    => ERROR: "+e.getMessage());
				}
			}
		}
		
		// Reached when every target was skipped, had no suitable content or failed to upload.
		if(jobs.size() == 0) {
			log("NOTHING TO DO");
			view.testFinished("Test aborted: nothing to do ("+Calendar.getInstance().getTime().toString()+")", false);
			running = false;
			return RUN_OUTCOME_ABORTED;
		}

		view.setStatus("Waiting for jobs to finish...");
		
		final long start_time = System.currentTimeMillis();
		int count_final = 0;
		boolean finished = false;
		// The deadline is max_run_duration minutes after the start; for example, 5 gives 300000
		// ms. The loop ends only at this deadline or when all jobs are final, and running is
		// checked only afterwards.
		while((start_time+(1000*max_run_duration*60)) > System.currentTimeMillis()) {
			// Recounted from scratch each round.
			count_final = 0;
			
			for(TargetStats t : jobs.keySet()) {
				JobState state = job_states.get(t);
				// A target removed by removeTarget during iteration can have no state left, so it
				// is skipped.
				if(state == null) {
					continue;
				}
				
				if(!state.is_final) {
					// Retrieve transaction status from server
					final JobState n = get_transaction_status(jobs.get(t));
					// null means the status request failed, so the previous state is kept and
					// polled again next round.
					if(n != null && n != state) {
						state = n;
						job_states.put(t, state);
						view.setTargetStatus(t, state.name());
					}
				}
				
				// Final jobs refresh the target's radio figures on every round, not just once.
				if(state.is_final) {
					count_final++;
					update_target(t);
				}
			}
			
			// Compares against the current size, so removed targets no longer count.
			if(jobs.size() == count_final) {
				finished = true;
				break;
			}
			
			final long duration = ((System.currentTimeMillis()-start_time)/1000)/60;
			// Shows elapsed minutes plus one: anything from 0 to 59 seconds shows 1.
			view.setRunTime( (int)(duration+1) );
			view.setProgress(count_final, jobs.size());
			
			update_dispatcher_jobs();
			
			sleep_secs(sleep_secs);
		}
		
		String result = RUN_OUTCOME_ABORTED;
		
		if(running) {
			if(finished) {
				result = RUN_OUTCOME_FINISHED;
				view.setStatus("Run finished");
			} else {
				result = RUN_OUTCOME_TIMEDOUT;
				view.setStatus("Run timed out");
			}
			
			log("Run summary:");
			// A job still pending at timeout, or in ERROR, OVERWRITTEN or CANCELLED state, counts
			// as a bad run; only ON_TARGET counts as good.
			for(TargetStats t : job_states.keySet()) {	
				update_target(t);
				
				if(job_states.get(t) == JobState.ON_TARGET) {
					t.good_runs++;
				} else {
					t.bad_runs++;
				}
				
				log("  + "+t.target.getParams().getName()+":\t runs(good|bad): "+t.good_runs+"|"+t.bad_runs+" status: "+job_states.get(t).name()+" wakeup: "+t.target.getWakeUpTimeMins()+"m lastseen: "+t.target.getParams().getLastSeen()+"s radio(good|bad): "+t.good_radio+"|"+t.bad_radio
						+" battery(passive|active): "+t.target.getParams().getBatteryPassive()+"|"+t.target.getParams().getBatteryActive());
			}
			
			view.refreshTargetTable(null);
		} else {
			log("ABORTED");
			view.testFinished("Test aborted ("+Calendar.getInstance().getTime().toString()+")", false);			
		}
		
		return result;
	}

	/**
	 * Refreshes the router statistics, ignoring I/O failures, then copies the target's good and
	 * bad transmission counts from the server data into the view.
	 */
	private void update_target(TargetStats t)
	{
		try {
			WPServer.updateRouterStats(t.target.getRouter().getId());
		} catch (IOException e) {
		}
		
		final TargetParameters tp = WPServer.targetParams(t.target.getId());
		if(tp != null) {
			view.setTargetRadio(t, tp.getGoodTransmissions(), tp.getBadTransmissions());
		}
	}

	/**
	 * An interrupt, such as the one sent by enough, ends the sleep early and is swallowed, so
	 * callers re-check their loop conditions.
	 */
	private void sleep_secs(int secs) {
		try {
			sleep(secs*1000);
		} catch (InterruptedException e2) {
		}	
	}

	/**
	 * Asks the server for a transaction's state. A missing or non-ok reply maps to ERROR, and a
	 * failed request maps to null. Status text that is not a JobState name makes valueOf throw,
	 * which also yields null.
	 */
	private JobState get_transaction_status(String txid)
	{
		final WpUpiClient client = new WpUpiClient(WPServer._server, WPServer._port);
		JobState job_state = JobState.NONE;
		try {
			final WpUpiClientRequestStatus stat = client.requestGet("transaction/"+txid, null);
			if(stat != null && stat.isOk()) {
				job_state = JobState.valueOf(stat.getData());
			} else {
				job_state = JobState.ERROR;
			}
		} catch (Exception e) {
			logger.debug(txid, e);
			return null;
		}
		return job_state;
	}

	/**
	 * Returns the next available image from the user's set of images for the given target
	 * @param t
	 */
	private SelectedContent get_next_image(TargetStats t)
	{
		final Target target = t.target;
		// Offsets are keyed by target name, so targets that share a name share one position.
		final String list_id = target.getParams().getName();
		if(!current_image.containsKey(list_id)) {
			// Use negative offset to obtain inclusive result set
			current_image.put(list_id, -1);
		}
		
		final List<SelectedContent> list = view.images();
		int selected = -1;
		// Starts one past the last pick. For example, a last pick of 2 in a 3-entry list gives
		// offset 3, so pass 1 finds nothing and pass 2 restarts at 0.
		int offset = current_image.get(list_id)+1;
		synchronized(list) {
			// Make at most 2 passes:
			// #1: starting from current offset onwards to the end of the list
			// #2: starting from beginning up to current offset
			boolean ignore_max = false;
			while(selected == (-1)) {
				for(int i=offset; i < list.size(); i++) {
					final SelectedContent content = list.get(i);
					
					// A target with a custom size request matches by its own size check; otherwise
					// its display's supported dimensions decide.
					if((t.customSizeRequested() && t.isSupportedSize(content)) ||
								(!t.customSizeRequested() && target.display.isSupportedSize(content.getWidth(), content.getHeight()))) {
						selected = i;
						break;
					}
				}

				// Leaves after the second pass even when nothing matched, with selected still -1.
				if(ignore_max) {
					break;
				}
				offset = 0;
				ignore_max = true;
			}
		}
		// When nothing suitable is found, the stored offset stays unchanged.
		if(selected == (-1)) {
			return null;
		}
		
		current_image.put(list_id, selected);
		return list.get(selected);
	}
	
	/**
	 * Signal that test is finished
	 */
	public void enough()
	{
		// Only jobs that are still pending are cancelled on the server.
		for(TargetStats t : jobs.keySet()) {
			final JobState s = job_states.get(t);
			if(s != null && !s.is_final) {
				WPServer.cancelTransaction(jobs.get(t));
			}
		}
		running = false;
		// Wakes the thread from any sleep so it notices that running is false.
		interrupt();
	}
	
	/**
	 * Writes a timestamped line and flushes it at once; without a log file it does nothing.
	 */
	private void log(String msg)
	{
		final String s = new Date()+": "+msg;
		if(null != this.log_file) {
			try {
				this.log_file.write( s );
				this.log_file.newLine();
				this.log_file.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Cancels the target's pending job on the server and drops it from the current run, so it is
	 * neither polled nor counted.
	 */
	public void removeTarget(TargetStats t)
	{
		final JobState s = job_states.get(t);
		if(s != null && !s.is_final) {
			// Cancel transaction at server
			WPServer.cancelTransaction(jobs.get(t));
		}
		
		jobs.remove(t);
		job_states.remove(t);
	}

	/**
	 * Do we want a pause between runs (if one run has finished but next run is not start automatically)
	 * @param ask_pause
	 */
	public void setDoAskPause(boolean ask_pause) {
		do_ask_pause = ask_pause;
	}

	/**
	 * Continue with next run
	 */
	public void play() {
		do_pause = false;
	}
	
	/**
	 * Do we want to enable "frame overlay" (= draw run number into frame buffer before sending it to Target)
	 * @param overlay
	 */
	public void setDoOverlay(boolean overlay) {
		do_overlay = overlay;
	}

	/**
	 * How long to pause between runs in seconds (for the case where no pause is explicitly asked)
	 * @param secs
	 */
	public void setPauseBetweenRuns(int secs) {
		// Negative values are ignored and keep the previous setting.
		if(secs < 0) {
			return;
		}
		pause_between_runs = secs;
	}
	
	public void setStopPanelAfterNrBadRuns(int nr)
	{
		stop_panel_after_nr_bad_runs = nr;
	}
	
	public void setRestartDispatchers(boolean enabled)
	{
		restart_dispatchers = enabled;
	}
	
	/**
	 * Asks the server to refresh job data for each router used in this run; I/O failures are
	 * ignored.
	 */
	private void update_dispatcher_jobs()
	{
		for(String d : routers.keySet()) {
			try {
				WPServer.updateRouterJobs(d);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Collects the distinct router ids of all targets so each router is restarted once; failures
	 * are ignored.
	 */
	private void restart_all_dispatchers()
	{
		final Set<String> dispatchers = new HashSet<String>();
		synchronized(view.targets()) {
			for(TargetStats t: view.targets()) {
				dispatchers.add(t.target.getRouter().getId());
			}
		}
		for(String d : dispatchers) {
			try {
				WPServer.restartRouter(d);
			} catch (IOException e) {
			}
		}
	}
}
