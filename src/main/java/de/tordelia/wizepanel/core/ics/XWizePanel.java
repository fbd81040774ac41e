/*
 * Wraps a JSON object of WizePanel settings that travels as the value of an X-WIZEPANEL iCalendar
 * property, written as X-WIZEPANEL:{...}. Keys are WPDataItem constant names, and values are
 * strings, booleans or string maps such as the placeholders. Parsing tries JSON first. When that
 * fails, it falls back to an older Key=Value;Key=Value format that only recognises string items.
 */
package de.tordelia.wizepanel.core.ics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XWizePanel {

    public static final String XWIZEPANEL = "X-WIZEPANEL";
    public static final String PRODID = "-//Tordelia//Exchange to iCal4j 1.0//EN";
    public static final String COMMAND_DELETE = "DELETE";
    public static final String COMMAND_ADD = "ADD";

    private JSONObject m_json = new JSONObject();

    public XWizePanel() {
    }

    public XWizePanel(String value) {
        try {
            // Raw line breaks and tabs are turned into JSON escape sequences first, because JSON
            // strings may not contain them unescaped; the old-style fallback also receives this
            // escaped text.
            value = value.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
            m_json = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
            System.err.println("JSON:\n" + value);
            // Prints every byte of the failed input as an unsigned number and a character; the
            // bytes come from the platform default charset.
            for (byte c : value.getBytes()) {
                System.err.println("\t" + (((int) c) & 0xFF) + " " + (char) c);
            }
            parse_old_style(value);
        }
    }

    public void add(WPDataItem item, String value) {
        try {
            m_json.put(item.toString(), value);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * json booleans
     */
    public void add(WPDataItem item, boolean value) {
        try {
            m_json.put(item.toString(), value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores <code>map</code> under <code>item</code>. For Placeholders, the entries of <code>map</code> are merged
     * into the existing ones with upper-cased keys; old ones with the same key will be replaced.
     */
    public void add(WPDataItem item, Map<String, String> map) {
        // Example: stored {"NAME":"a"} plus {"name":"b","room":"c"} gives {"NAME":"b","ROOM":"c"};
        // only incoming keys are upper-cased, and other items replace the whole map.
        if (item == WPDataItem.Placeholders) {
            Map<String, String> oldMap = getMap(WPDataItem.Placeholders);
            for (String key : map.keySet()) {
                oldMap.put(key.toUpperCase(), map.get(key));
            }
            map = oldMap;
        }
        try {
            m_json.put(item.toString(), map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns orElse when the key is absent or its value can't be read as a string.
     */
    public String getString(WPDataItem item, String orElse) {
        try {
            return m_json.getString(item.toString());
        } catch (JSONException e) {
            return orElse;
        }
    }

    public boolean getBoolean(WPDataItem item, boolean orElse) {
        try {
            return m_json.getBoolean(item.toString());
        } catch (JSONException e) {
            return orElse;
        }
    }

    /**
     * placeholder are stored as json-map: {"a": "b", "e": "f"}
     */
    public Map<String, String> getMap(WPDataItem item) {
        // Builds a fresh copy on each call, so edits must be written back with add; a missing or
        // non-object entry yields an empty map.
        try {
            JSONObject json = m_json.getJSONObject(item.toString());
            Map<String, String> map = new HashMap<String, String>();
            // getNames returns null for an empty object
            String[] keys = JSONObject.getNames(json);
            if (keys != null) {
                for (String key : keys) {
                    map.put(key, json.getString(key));
                }
            }
            return map;
        } catch (JSONException e) {
            return new HashMap<String, String>();
        }
    }

    @Override
    public String toString() {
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
     * Splits on ';' and then on '='. Pairs that don't split into exactly two parts, e.g. a value
     * containing '=', are skipped, and so are names that are not WPDataItem constants.
     */
    @Deprecated
    private void parse_old_style(String value) {
        String[] l_values = value.split(LIST_SEP);
        if (l_values == null || l_values.length == 0)
            return; // nothing to parse;

        String[] l_pairs = value.split(LIST_SEP);
        for (int i = 0; i < l_pairs.length; i++) {
            String[] l_pair = l_pairs[i].split(FIELD_SEP);
            if (l_pair.length != 2)
                continue;
            try {
                WPDataItem item = WPDataItem.valueOf(l_pair[0]);
                add(item, l_pair[1]);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Constant names become the JSON keys through toString and are matched by valueOf in the old
     * format, so renaming a constant changes which stored data is read.
     */
    public enum WPDataItem {
        ResourceName,
        TargetStationPath,
        Command,
        Filename,
        WizePanelComment,
        SessionType,
        AdapterCfg,
        Placeholders,
        Template,
        PrivateEventSummary,
        SuppressEventNotChangedWarnings,
        IsSimpleEvents,
        IsSimpleEventsNonMain
    }
}
