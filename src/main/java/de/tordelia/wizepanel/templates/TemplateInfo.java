package de.tordelia.wizepanel.templates;

import de.tordelia.wizepanel.core.WpDisplayUtils;
import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.templates.elements.TemplateElement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the lists of templates show of a template file: name, title, display type, default flag and
 * the placeholders its elements use. Read from the file's header without building the elements.
 */
public class TemplateInfo {
	private static final String KEY_PLACEHOLDERS = "placeholders";
	/** "3#NAME[2]": source 3, event 2. */
	private static final Pattern SOURCE_EVENT = Pattern.compile("^(?:(\\d+)#)?(.*?)(?:\\[(\\d+)\\])?$");

	private final String name;
	private final JSONObject info = new JSONObject();
	/** Element name to placeholder name. */
	private final Map<String, String> placeholders = new HashMap<String, String>();

	/** Reads the template file; its name is the file name. */
	public TemplateInfo(String path) throws IOException {
		this.name = new File(path).getName();
		try (ZipFile zip = new ZipFile(path)) {
			JSONObject header = Template.readHeader(zip);
			for (String key : new String[] { Template.KEY_TITLE, Template.KEY_DESCRIPTION, Template.KEY_TYPE, Template.KEY_DEFAULT }) {
				info.put(key, header.getString(key));
			}
			JSONArray elements = header.getJSONArray(Template.KEY_ELEMENTS);
			for (int i = 0; i < elements.length(); i++) {
				JSONObject element = elements.getJSONObject(i);
				String placeholder = element.optString(TemplateElement.ELEM_PLACEHOLDER);
				if (!placeholder.isEmpty()) {
					placeholders.put(element.getString(TemplateElement.ELEM_NAME), placeholder);
				}
			}
		}
		info.put(KEY_PLACEHOLDERS, placeholders);
	}

	/** Rebuilds the info from its toJSON() form. */
	public TemplateInfo(String name, JSONObject json) {
		this.name = name;
		for (String key : json.keySet()) {
			info.put(key, json.get(key));
		}
		JSONObject ph = json.getJSONObject(KEY_PLACEHOLDERS);
		for (String key : ph.keySet()) {
			placeholders.put(key, ph.getString(key));
		}
	}

	public JSONObject toJSON() {
		return info;
	}

	/** File name of the template. */
	public String getName() {
		return name;
	}

	public String getTitle() {
		return info.getString(Template.KEY_TITLE);
	}

	/** "true" for a default template. */
	public String getIsDefault() {
		return info.getString(Template.KEY_DEFAULT);
	}

	public Display display() {
		return WpDisplayUtils.getDisplay(info.getString(Template.KEY_TYPE));
	}

	/** Element name to placeholder name. */
	public Map<String, String> getPlaceholders() {
		return placeholders;
	}

	/**
	 * How many events the template shows: one past the highest index of a placeholder "NAME[i]".
	 * The NEXT_... placeholders count from the second event, so they count one further.
	 */
	public int numberOfEvents() {
		int result = 0;
		for (String ph : placeholders.values()) {
			Matcher m = SOURCE_EVENT.matcher(ph);
			if (m.matches() && m.group(3) != null) {
				result = Math.max(result, Integer.parseInt(m.group(3)) + (m.group(2).startsWith("NEXT_") ? 2 : 1));
			}
		}
		return result;
	}

	/** How many sources the template shows: one past the highest prefix "i#" of a placeholder, at least 1. */
	public int numberOfSources() {
		int result = 1;
		for (String ph : placeholders.values()) {
			Matcher m = SOURCE_EVENT.matcher(ph);
			if (m.matches() && m.group(1) != null) {
				result = Math.max(result, Integer.parseInt(m.group(1)) + 1);
			}
		}
		return result;
	}
}
