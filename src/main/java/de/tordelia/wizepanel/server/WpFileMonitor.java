package de.tordelia.wizepanel.server;

/**
 * The server's access to the shared file monitor (core.WpFileMonitor); intervals are in ms.
 */
public class WpFileMonitor {
	public interface WpFileChangeListener extends de.tordelia.wizepanel.core.WpFileMonitor.WpFileChangeListener {
	}

	private static final WpFileMonitor instance = new WpFileMonitor();

	public static WpFileMonitor getInstance() {
		return instance;
	}

	public void addChangeListener(WpFileChangeListener listener, String file, long interval_ms) {
		de.tordelia.wizepanel.core.WpFileMonitor.getInstance().addFileChangeListener(listener, file, interval_ms);
	}
}
