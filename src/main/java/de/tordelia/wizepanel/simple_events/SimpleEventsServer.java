/*
 * Keeps one process-wide store of a room graph and of calendar events keyed by id, persisted as a
 * single JSON file whose path comes from the server locator. The sole instance is built when the
 * class loads, and its constructor reads and loads that file, dropping events that fail to parse
 * or that point to unknown rooms. Every mutating call rewrites the whole file with the version,
 * the room graph and all events. getEvents lets a poller skip unchanged data by passing back the
 * value it last received.
 */
package de.tordelia.wizepanel.simple_events;

import de.tordelia.wizepanel.core.WpFileUtils;
import de.tordelia.wizepanel.core.adapters.types.SimpleEventsRoom;
import de.tordelia.wizepanel.core.adapters.types.SimpleEventsRoomGraph;
import de.tordelia.wizepanel.eventmanager.ical.CalendarEvent;
import de.tordelia.wizepanel.eventmanager.ical.CalendarUtils;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleEventsServer
{
    private static final String   ID         = "SimpleEventsServer";
    private static final String   JSON_ROOMS_GRAPH = "roomsgraph";
    private static final String   JSON_EVENTS = "events";
    private static final String   JSON_VERSION = "version";
    private static final String   VERSION    = "2.0";
    private final SimpleEventsRoomGraph        rooms  = new SimpleEventsRoomGraph();
    /**
     * Maps each event id to its raw event JSON; values are stored and handed out as strings, not
     * parsed objects.
     */
    private final Map<String, String> events = new HashMap<>();
    private static final SimpleEventsServer _singleton = new SimpleEventsServer();
    
    private SimpleEventsServer()
    {
        // The same locator property names the file that save_to_file later writes.
        String fn = WpUpiServerStaticFactory.getServerLocator().getString(WpUpiServerLocator.WpUpiServerLocatorPropType.SIMPLE_EVENTS_DB_FILE);
        File db = new File(fn);
        String data = WpFileUtils.readTextFile(db, Charset.forName("UTF-8"));
        // A null read leaves the server empty. A parse failure keeps the file untouched; the server
        // runs on whatever state was loaded before the exception.
        if (data != null)
        {
            try { read_from_json_config(data); }
            catch (JSONException e1) { }
        }
    }
    
    public static SimpleEventsServer getServer() { return _singleton; }

    public List<SimpleEventsRoom> getSubrooms(String parent) { return rooms.getSubRooms(parent); }
    public Set<String> getAllSubrooms(String parent) { return rooms.getAllDescendants(parent); }

    /**
     * If serialisation fails, the empty object is returned instead, giving the text {}.
     */
    public synchronized String  getRooms() 
    { 
        JSONObject o = new JSONObject();
        try { o = rooms.toJSON(); }
        catch (JSONException e) { } 
        return o.toString(); 
    }
    
    /**
     * Text that is not valid JSON throws before the graph is touched, so the graph and the file
     * stay unchanged; on success the file is rewritten with the new graph and the current events.
     */
    public synchronized void setRooms(String jsonrooms) 
    { 
        try 
        { 
            JSONObject o = new JSONObject(jsonrooms);
            rooms.fromJSON(o);
            save_to_file();
        }
        catch (JSONException e) {}
    }
    
    private synchronized void read_from_json_config(String jsonconfig) throws JSONException
    {
        JSONObject o = new JSONObject(jsonconfig);
        
        // A file with a version field must say 2.0 exactly; any other version returns here with
        // nothing loaded, and the next mutating call overwrites that file.
        if (o.has(JSON_VERSION))
        {
            if  (!o.getString(JSON_VERSION).equals(VERSION)) return;
            JSONObject jsonobj = o.getJSONObject(JSON_ROOMS_GRAPH);
            rooms.fromJSON(jsonobj);
            Set<String> allrooms = rooms.getAllRooms();
            
            JSONObject events = o.getJSONObject(JSON_EVENTS);
            // org.json's getNames returns null for an empty object, hence the length check before
            // iterating.
            if (events.length() != 0)
            {
                for (String key : JSONObject.getNames(events)) 
                { 
                    String jsonevent = events.getString(key);
                    CalendarEvent ev = CalendarUtils.create_event(jsonevent, ID);
                    // An event is kept only if it parses and its target name is one of the rooms
                    // in the loaded graph.
                    if (ev != null && allrooms.contains(ev.getTargetName())) this.events.put(key, jsonevent);
                }
                // Rewrites the file only when events were dropped, e.g. 5 stored and 4 kept gives
                // 5 != 4 and a save.
                if (events.length() != this.events.size()) save_to_file();
            }
        }
        else
        {
            // legacy format without room graph
            JSONObject jsonrooms = o.getJSONObject("rooms");
            JSONObject events = o.getJSONObject(JSON_EVENTS);
            
            if (jsonrooms.length() != 0)
                for (String key : JSONObject.getNames(jsonrooms)) this.rooms.addRoom(key);
            if (events.length() != 0)
            {
                Set<String> allrooms = rooms.getAllRooms();
                for (String key : JSONObject.getNames(events)) 
                { 
                    String jsonevent = events.getString(key);
                    CalendarEvent ev = CalendarUtils.create_event(jsonevent, ID);
                    if (ev != null && allrooms.contains(ev.getTargetName())) this.events.put(key, jsonevent);
                }
            }
            // Always saves, so a legacy file is replaced by the version 2.0 layout on its first
            // load.
            save_to_file();
        }
    }

    /**
     * Writes the full state indented by four spaces; every caller is synchronized, so both
     * collections are read under the monitor.
     */
    private void save_to_file() throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put(JSON_VERSION, VERSION);
        o.put(JSON_ROOMS_GRAPH, rooms.toJSON());
        JSONObject events = new JSONObject();
        for (String key : this.events.keySet()) events.put(key, this.events.get(key));
        o.put(JSON_EVENTS, events);
        
        String fn = WpUpiServerStaticFactory.getServerLocator().getString(WpUpiServerLocator.WpUpiServerLocatorPropType.SIMPLE_EVENTS_DB_FILE);
        File db = new File(fn);
        WpFileUtils.writeTextToFile(db, o.toString(4));
    }
    
    /**
     * The event is stored without the parse and room checks applied on load; a JSONException from
     * saving propagates after the map has already changed.
     */
    public synchronized void    addEvent(String uuid, String jsonevent) throws JSONException 
    { 
        events.put(uuid, jsonevent); 
        save_to_file();
    }
    public synchronized String   getEvent(String eventId) { return events.get(eventId); }
    /**
     * Removing an unknown id still rewrites the file, and save errors are ignored.
     */
    public synchronized void    delEvent(String eventId) 
    {
        events.remove(eventId);
        try { save_to_file(); }
        catch (JSONException e) { }
    }
    
    public synchronized void cleanup() 
    {
    }
    
    /**
     * Example: a caller holding 0 against a map whose hash is 12345 gets every event appended to
     * its list and 12345 back; calling again with 12345 while nothing changed appends nothing. The
     * list is only appended to, never cleared, and widening the int hash to long keeps its sign,
     * so negative hashes compare correctly.
     */
    public synchronized long getEvents(long last_hash,final List<String> events)
    {
        long ret = 0;
        int hashcode = this.events.hashCode();
        if (hashcode == last_hash)
        {
            ret = last_hash;
        }
        else
        {
            for (String event : this.events.values())
                events.add(event);
            ret = (long)hashcode;
        }
        return ret;
    }
    

}
