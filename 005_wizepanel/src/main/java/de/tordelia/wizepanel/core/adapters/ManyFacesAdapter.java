/*
 * Reads the calendars field of a many-faces adapter as a comma-separated list of targets, each
 * optionally followed by a colon and a template name. getTargetsAndTemplates parses that list once
 * into a map and caches it; rebuild, called on data import, drops the cache so the list is parsed
 * again. getData writes the map back into the calendars field before returning the base map, so
 * saving reflects changes made through the map.
 */
package de.tordelia.wizepanel.core.adapters;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ManyFacesAdapter extends AdapterConfiguration {

	public static final String TYPE = AdapterConfiguration.TYPE_MANY_FACES;

	public static final String TEMPLATE_SEPARATOR = ":";

	public static final String PLACEHOLDER_NOW_SUBJECT = "NOW_SUBJECT";
	public static final String PLACEHOLDER_NOW_START = "NOW_START";
	public static final String PLACEHOLDER_NOW_CREATOR = "NOW_CREATOR";
	public static final String PLACEHOLDER_NOW_PROGRESS = "NOW_PROGRESS";
	public static final String PLACEHOLDER_NEXT_SUBJECT = "NEXT_SUBJECT";
	public static final String PLACEHOLDER_NEXT_START = "NEXT_START";

	/**
	 * Cached target-to-template map, where a null value means the target has no template; the
	 * field itself is null until the list is first parsed and again after rebuild.
	 */
	private Map<String, String> targets_n_templates;

	public ManyFacesAdapter(String name) {
		super(name, TYPE);
		targets_n_templates = null;
	}

	public Map<String, String> getTargetsAndTemplates() {
		if (targets_n_templates == null) {
			targets_n_templates = new HashMap<>();
			List<String> list = getDataAsList(CFG_CALENDARS);
			if (list == null)
				return targets_n_templates;

			// entries are "target" or "target:template"
			for (String s : list) {
				String[] values = s.split(TEMPLATE_SEPARATOR);
				// "door:panel" maps door to panel, "door" maps door to null, and "a:b:c" is
				// rejected with a message.
				if (values.length == 1 || values.length == 2) {
					targets_n_templates.put(values[0], values.length == 1 ? null : values[1]);
				} else {
					System.err.println("ManyFacesAdapter: Invalid entry: " + s);
				}
			}
		}

		return targets_n_templates;
	}

	@Override
	public Map<String, String> getData() {
		final List<String> list = new LinkedList<String>();

		for (final String route : this.getTargetsAndTemplates().keySet()) {
			String l = route;
			// Reads the field directly, which the call in the loop header has already filled.
			if (targets_n_templates.get(route) != null)
				l += TEMPLATE_SEPARATOR + targets_n_templates.get(route);

			list.add(l);
		}

		setData(CFG_CALENDARS, list);
		return super.getData();
	}

	/**
	 * Stores the caller's map itself; the next getData call writes it back into the calendars
	 * field.
	 */
	public void setTargetsAndTemplates(Map<String, String> m) {
		targets_n_templates = m;
	}

	public boolean isValid() {
		return getType().equals(TYPE);
	}

	@Override
	protected void rebuild() {
		targets_n_templates = null;
	}
}
