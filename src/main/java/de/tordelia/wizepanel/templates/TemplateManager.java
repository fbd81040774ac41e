package de.tordelia.wizepanel.templates;

import de.tordelia.wizepanel.core.WpFile;
import de.tordelia.wizepanel.core.displays.Display;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * The list of templates by file name, with their infos. The server reads them from the template
 * files; a client takes them from the server's list (toJSON/fromJSON).
 */
public class TemplateManager {
	private static final Logger logger = LogManager.getLogger(TemplateManager.class);

	/** True if the manager reads the template files of the template directory itself. */
	private final boolean resources;
	private final TreeMap<String, TemplateInfo> templates = new TreeMap<String, TemplateInfo>();
	private final Set<TemplateManagerListener> listeners = new HashSet<TemplateManagerListener>();
	private long last_update = 0;

	/** @param resources True if the template files are at hand (template directory). */
	public TemplateManager(boolean resources) {
		this.resources = resources;
	}

	/** Reads the infos of these template files (names in the template directory). */
	public void setTemplates(String[] files) {
		synchronized (this) {
			templates.clear();
			for (String file : files) {
				TemplateInfo info = read(file);
				if (info != null) {
					templates.put(file, info);
				}
			}
		}
		changed();
	}

	private TemplateInfo read(String name) {
		try {
			return new TemplateInfo(new WpFile(name, WpFile.WpFileType.TEMPLATE_FILE).getResolvedFileName());
		} catch (Exception e) {
			logger.error("Could not read template {}: {}", name, e.toString());
			return null;
		}
	}

	private void changed() {
		List<TemplateManagerListener> to_inform;
		synchronized (this) {
			last_update = System.currentTimeMillis();
			to_inform = new LinkedList<TemplateManagerListener>(listeners);
		}
		for (TemplateManagerListener l : to_inform) {
			l.templateManagerModified();
		}
	}

	/** Names of all templates, sorted. */
	public synchronized List<String> getTemplateList() {
		return new LinkedList<String>(templates.keySet());
	}

	/** Names of the templates for this type of display. */
	public synchronized List<String> getTemplateList(Display display) {
		List<String> result = new LinkedList<String>();
		for (Map.Entry<String, TemplateInfo> e : templates.entrySet()) {
			Display d = e.getValue().display();
			if (d != null && d.getType() == display.getType()) {
				result.add(e.getKey());
			}
		}
		return result;
	}

	public synchronized List<TemplateInfo> getTemplateInfoList() {
		return new LinkedList<TemplateInfo>(templates.values());
	}

	/** The info of the template, null if unknown. */
	public synchronized TemplateInfo getInfo(String name) {
		return templates.get(name);
	}

	public void addEntry(String name, TemplateInfo info) {
		synchronized (this) {
			templates.put(name, info);
		}
		changed();
	}

	public void removeEntry(String name) {
		synchronized (this) {
			templates.remove(name);
		}
		changed();
	}

	/**
	 * Replaces the info of a template. Without an info, a manager with the template files reads it
	 * again from the file; a missing file removes the entry.
	 */
	public void resetEntry(String name, TemplateInfo info) {
		if (info == null && resources) {
			info = read(name);
		}
		synchronized (this) {
			if (info == null) {
				templates.remove(name);
			} else {
				templates.put(name, info);
			}
		}
		changed();
	}

	/** Time of the last change (ms). */
	public synchronized long lastUpdate() {
		return last_update;
	}

	public synchronized void setLastUpdate(long last_update) {
		this.last_update = last_update;
	}

	/** Name to info (TemplateInfo.toJSON()). */
	public synchronized JSONObject toJSON() {
		JSONObject result = new JSONObject();
		for (Map.Entry<String, TemplateInfo> e : templates.entrySet()) {
			result.put(e.getKey(), e.getValue().toJSON());
		}
		return result;
	}

	/** Replaces the list with the one of toJSON(). */
	public void fromJSON(JSONObject json) {
		synchronized (this) {
			templates.clear();
			for (String name : json.keySet()) {
				templates.put(name, new TemplateInfo(name, json.getJSONObject(name)));
			}
		}
		changed();
	}

	public synchronized void addChangeListener(TemplateManagerListener l) {
		listeners.add(l);
	}

	public synchronized void removeChangeListener(TemplateManagerListener l) {
		listeners.remove(l);
	}
}
