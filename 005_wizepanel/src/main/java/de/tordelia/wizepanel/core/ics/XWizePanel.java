/*
 * Holds WizePanel settings as a JSON object keyed by WPDataItem names, and renders them as one ICS
 * extension property "X-WIZEPANEL:<json>". Callers either build an instance with add, or parse an
 * existing property value with the String constructor. The getters read from the same JSON object.
 * When the text is not valid JSON, the constructor falls back to an older "Name=value;Name=value"
 * format.
 */
package de.tordelia.wizepanel.core.ics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XWizePanel {
	public enum WPDataItem {
		ResourceName, ResourceID, TargetStationPath, Command, Filename, WizePanelComment, SessionType, AdapterCfg, Placeholders, Template, IsBlankTemplate, DontCreateBlankTemplate, MoveToDone,
		IgnoreExpiredEvents
	}

	public static final String XWIZEPANEL = "X-WIZEPANEL"; // x-Attribute in ICS
	public static final String PRODID = "-//Tordelia//Exchange to iCal4j 1.0//EN";
	public static final String COMMAND_DELETE = "DELETE";
	public static final String COMMAND_ADD = "ADD";

	/**
	 * Starts as an empty object, so the getters return their defaults and getICSValue gives "{}"
	 * until something is added.
	 */
	private JSONObject m_json = new JSONObject();

	public XWizePanel() {
	}

	// Konstruktor für das Lesen aus einem String
	public XWizePanel(String icsFeatureString) {
		try {
			// Literal newline, carriage return and tab characters are rewritten as backslash
			// escapes so that the JSON parser accepts them inside string values.
			icsFeatureString = icsFeatureString.replace("\n", "\\n")
					.replace("\r", "\\r").replace("\t", "\\t");
			this.m_json = new JSONObject(icsFeatureString);
		} catch (JSONException e) {
			e.printStackTrace();
			System.err.println("JSON:\n" + icsFeatureString);
			// Prints each byte as an unsigned number from 0 to 255 next to its character, to show
			// exactly what the parser rejected.
			byte[] bs = icsFeatureString.getBytes();
			for (byte b : bs) {
				System.err.println("\t" + (0x000000ff & ((int) b)) + " "
						+ (char) b);
			}
			// m_json is still the empty object here, so only the entries recognised by the
			// old-style parser end up in it.
			parse_old_style(icsFeatureString);
		}
	}

	public void add(WPDataItem key, String value) {
		try {
			m_json.put(key.toString(), value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void add(WPDataItem key, boolean value) {
		try {
			m_json.put(key.toString(), value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void add(WPDataItem key, Map<String, String> value) {
		try {
			m_json.put(key.toString(), value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns defaultValue whenever the JSON lookup throws, for example when the key was never
	 * added.
	 */
	public String getString(WPDataItem key, String defaultValue) {
		try {
			return m_json.getString(key.toString());
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	public boolean getBoolean(WPDataItem key, boolean defaultValue) {
		try {
			return m_json.getBoolean(key.toString());
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns null when the key is missing or the lookup throws. An empty JSON object gives an
	 * empty map.
	 */
	public Map<String, String> getMap(WPDataItem key) {
		try {
			JSONObject object = m_json.getJSONObject(key.toString());
			Map<String, String> result = new HashMap<String, String>();
			// getNames liefert null für ein leeres Objekt
			String[] names = JSONObject.getNames(object);
			if (names != null) {
				for (String k : names) {
					// If any single value cannot be read as a string, the exception reaches the
					// outer catch and the whole map becomes null.
					result.put(k, object.getString(k));

				}
			}
			return result;
		} catch (JSONException e) {
			return null;
		}
	}
	
	@Override
	public String toString() {
		// For example, after add(Command, "ADD") this gives X-WIZEPANEL:{"Command":"ADD"}.
		return getICSName() + ":" + getICSValue();
	}

	public String getICSName() {
		return XWIZEPANEL;
	}

	public String getICSValue() {
		return m_json.toString();
	}

	@Deprecated
	private static final String LIST_SEP = ";";
	@Deprecated
	private static final String FIELD_SEP = "=";

	/**
	 * For example, "Command=ADD;Filename=a.png" yields two entries. A pair whose value contains
	 * "=" splits into more than two parts and is skipped, and a name that is not a WPDataItem
	 * constant is skipped too.
	 */
	private void parse_old_style(String content) {
		String[] items = content.split(LIST_SEP);
		if (items == null || items.length == 0)
			return;
		items = content.split(LIST_SEP);
		for (int i = 0; i < items.length; ++i) {
			String[] item = items[i].split(FIELD_SEP);
			if (item.length == 2) {
				try {
					WPDataItem wpItem = WPDataItem.valueOf(item[0]);
					add(wpItem, item[1]);
				} catch (IllegalArgumentException e) {
					continue;
				}
			}
		}
	}
}
