package de.tordelia.wizepanel.core;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls files for changes: each registered file is checked at its own interval (milliseconds), and
 * its listener is told when the file's modification time changes.
 */
public class WpFileMonitor {

	public interface WpFileChangeListener {
		public void fileChanged(String fileName);
	}

	private static final WpFileMonitor _instance = new WpFileMonitor();
	private final Timer timer = new Timer("WpFileMonitor", true);

	public static WpFileMonitor getInstance() {
		return _instance;
	}

	public void addFileChangeListener(final WpFileChangeListener listener, final String fileName, final long intervalMs) {
		final File file = new File(fileName);
		this.timer.schedule(new TimerTask() {
			private long lastModified = file.lastModified();

			@Override
			public void run() {
				final long modified = file.lastModified();
				if (modified != this.lastModified) {
					this.lastModified = modified;
					listener.fileChanged(fileName);
				}
			}
		}, intervalMs, intervalMs);
	}
}
