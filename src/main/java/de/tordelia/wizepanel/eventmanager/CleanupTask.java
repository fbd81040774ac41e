/*
 * Deletes aged files from three directories, each paired in a map with its own filter: done .ics
 * event files, final image resources (plus sendimg_ and studio_ .png names), and commons-daemon
 * and wpserver stdout/stderr logs under WIZEPANEL_HOME. Each run walks the map, removes matching
 * files older than the cutoff, then wakes the Communicator.
 */
package de.tordelia.wizepanel.eventmanager;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.jms.resources.FinalResourcePathFactory;
import de.tordelia.wizepanel.sessions.Communicator;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CleanupTask extends TimerTask {

	private final Logger m_logger = LogManager.getLogger(CleanupTask.class);

	private final Map<File, FileFilter> dirs = new HashMap<File, FileFilter>();

	static final int constDefaultDays = 7;
	private final long daysIntervalDefault;
	private final long daysIntervalFinalImages;

	public CleanupTask(final long daysInterval) {
		this(daysInterval, daysInterval);
	}

	/**
	 * 
	 * @param daysInterval
	 *            number of days a file may be older than today before it is
	 *            deleted
	 * @param daysIntervalFinalImages
	 *            the same for the final image resource directory
	 */
	public CleanupTask(final long daysInterval, final long daysIntervalFinalImages) {
		// A zero or negative interval falls back to seven days, so a caller passing 0 gets a
		// one-week retention rather than immediate deletion.
		this.daysIntervalDefault = (daysInterval > 0) ? daysInterval : constDefaultDays;
		this.daysIntervalFinalImages = (daysIntervalFinalImages > 0) ? daysIntervalFinalImages : constDefaultDays;

		dirs.put(new File(Cfg.getDoneDir()), new FileFilter() {
			public boolean accept(File pathname) {
				return (pathname.getName().endsWith(".ics"));
			}
		});

		dirs.put(new WpFile(WpFile.WpFileType.FINAL_IMG_RESOURCE_FILE).getJavaFile(), new FileFilter() {
			public boolean accept(File pathname) {
				final boolean isFinalOrOldFileName = FinalResourcePathFactory.isFinalResource(pathname.getName())
						|| ((pathname.getName().startsWith("sendimg_") || pathname.getName().startsWith("studio_"))
								&& pathname.getName().endsWith(".png"));

				return isFinalOrOldFileName;
			}
		});

		dirs.put(new WpFile("${env_var:WIZEPANEL_HOME}/logs").getJavaFile(), new FileFilter() {
			public boolean accept(File pathname) {
				final boolean ok = (pathname.getName().endsWith(".log")) && (pathname.getName().startsWith("commons-daemon") || pathname
						.getName().startsWith("wpserver-stderr") || pathname.getName().startsWith("wpserver-stdout"));

				return ok;
			}
		});

	}

	public void run() {
		m_logger.info("Running");
		for (final File currentDir : dirs.keySet()) {
			delete_files(currentDir, dirs.get(currentDir));
		}

		Communicator.instance.wakeup();
	}

	private void delete_files(final File dir, final FileFilter filter) {
		final File[] files = dir.listFiles(filter);

		// listFiles yields null when the directory is missing or unreadable, so such a directory
		// is silently skipped.
		if ((files == null) || (files.length == 0)) {
			return;
		}

		final long now = System.currentTimeMillis();
		final long treshold = now - (1000 * 60 * 60 * 24);

		// The cutoff is one extra day plus the interval; with seven days a file must be untouched
		// for over eight days. The 1000L literal keeps the product in long arithmetic. The final
		// image directory is matched by path equality and gets its own interval.
		final long lastDayMinusInterval = treshold
				- (1000L * 60 * 60 * 24
						* (dir.equals(new WpFile(WpFile.WpFileType.FINAL_IMG_RESOURCE_FILE).getJavaFile()) ? this.daysIntervalFinalImages
								: this.daysIntervalDefault));

		for (final File event : files) {
			if (event.lastModified() < lastDayMinusInterval) {
				// The delete result is only logged, so a failed deletion is retried on the next
				// run.
				m_logger.debug("Removing file: " + event.getName() + " " + (event.delete() ? "OK" : "FAILED"));
			}
		}

	}
}
