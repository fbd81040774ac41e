/*
 * Runs named repeating TimerTasks from one shared instance, each on its own Timer thread; adding a
 * name that is already in use cancels the old timer first.
 */
package de.tordelia.wizepanel.ide.jobs;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class JobManager {
	private static final JobManager instance = new JobManager();

	private Map<String, Timer> jobs = new HashMap<String, Timer>();

	private JobManager() {}

	public static JobManager getManager() {
		return instance;
	}

	public void add(String name, int delay_sec, TimerTask task) {
		remove(name);
		Timer t = new Timer(name);
		// The first run comes after one second, then it repeats every delay_sec seconds; a delay
		// of zero or less makes Timer throw.
		t.scheduleAtFixedRate(task, 1000, 1000 * delay_sec);
		jobs.put(name, t);
	}

	public void killEmAll() {
		for (Timer t: jobs.values()) t.cancel();
	}

	public void remove(String name) {
		Timer victim = jobs.remove(name);
		if (victim != null) {
			victim.cancel();
		}
	}

}
