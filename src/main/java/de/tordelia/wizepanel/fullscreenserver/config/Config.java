/*
 * Holds a single ScreenConfig and registers it in a map keyed by its version string, so the
 * version serves as the only router name. Callers look up target ids per router through this map.
 */
package de.tordelia.wizepanel.fullscreenserver.config;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Config class
 *
 */
public class Config {
	private final ScreenConfig screen;
	private final Map<String, ScreenConfig> devices = new ConcurrentHashMap<String, ScreenConfig>();

	public Config(ScreenConfig s) {
		screen = s;
		devices.put(s.version(), screen);
	}

	public Set<String> routers() {
		return devices.keySet();
	}

	public boolean routerExists(String r) {
		return ((r != null) && routers().contains(r));
	}

	/**
	 * Copies the screen's target set under a lock, so callers can change the result freely. r must
	 * be a key of routers(), which routerExists checks.
	 */
	public Set<Integer> targets(String r) {
		Set<Integer> result;
		synchronized (devices) {
			result = new HashSet<Integer>(devices.get(r).targets());
		}
		return result;
	}

	/**
	 * t must be a decimal integer string, because Integer.parseInt throws on anything else. The
	 * method scans every registered screen for that id.
	 */
	public boolean targetExists(String t) {
		if (t == null)
			return false;
		for (String r : devices.keySet()) {
			ScreenConfig device = devices.get(r);
			if (device.targets().contains(Integer.parseInt(t)))
				return true;
		}

		return false;
	}

	public ScreenConfig getScreen() {
		return this.screen;
	}
}
