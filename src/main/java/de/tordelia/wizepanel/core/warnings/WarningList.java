/*
 * Keeps warning entries in insertion order and writes them as a JSON array of objects with type,
 * source, source_details, timestamp and message, which fromJSON reads back. Listeners sit in a
 * set, so registering one twice keeps one, and they are told only after fromJSON.
 */
package de.tordelia.wizepanel.core.warnings;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The warnings list as the server builds it and clients read it back from JSON.
 */
public class WarningList {
    private final List<WarningListEntry> entries = new LinkedList<WarningListEntry>();
    private final Set<WarningsChangeListener> listeners = new HashSet<WarningsChangeListener>();

    public List<WarningListEntry> entries() {
        // Returns the live list, not a copy, so changes show up in the next toJSONString.
        return entries;
    }

    public void add(WarningListEntry.Type type, WarningListEntry.Source source, String source_details, long timestamp, String message) {
        entries.add(new WarningListEntry(type, source, source_details, timestamp, message));
    }

    public synchronized void addChangeListener(WarningsChangeListener l) {
        listeners.add(l);
    }

    public synchronized void removeChangeListener(WarningsChangeListener l) {
        listeners.remove(l);
    }

    public String toJSONString() throws JSONException {
        JSONArray arr = new JSONArray();
        for (WarningListEntry e : entries) {
            JSONObject o = new JSONObject();
            o.put("type", e.type.name());
            o.put("source", e.source.name());
            o.put("source_details", e.source_details);
            o.put("timestamp", e.timestamp);
            o.put("message", e.message);
            arr.put(o);
        }
        return arr.toString();
    }

    /**
     * Replaces the entries with the parsed ones and tells the listeners.
     */
    public void fromJSON(String json) throws JSONException {
        JSONArray arr = new JSONArray(json);
        List<WarningListEntry> parsed = new LinkedList<WarningListEntry>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            // Enum names must match exactly as toJSONString writes them; an unknown one makes
            // valueOf throw.
            parsed.add(new WarningListEntry(WarningListEntry.Type.valueOf(o.getString("type")),
                    WarningListEntry.Source.valueOf(o.getString("source")), o.getString("source_details"),
                    o.getLong("timestamp"), o.getString("message")));
        }
        // Parsing finishes before the old entries are cleared, so any exception above leaves them
        // as they were.
        entries.clear();
        entries.addAll(parsed);
        Set<WarningsChangeListener> ls;
        synchronized (this) {
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners without disturbing this loop. Each listener gets its own copy of
            // the parsed entries.
            ls = new HashSet<WarningsChangeListener>(listeners);
        }
        for (WarningsChangeListener l : ls) {
            l.changed(new LinkedList<WarningListEntry>(parsed));
        }
    }
}
