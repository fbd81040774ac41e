package de.tordelia.wizepanel.core.adapters.types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to setup a room structure in an accumulator adapter which will then be passed to i&gt;SimpleEvents
 * when the adapter is being restarted or initialized.
 */
public class SimpleEventsRoomGraph {
    
    private static final String JSON_ROOMS = "rooms";
    private static final String JSON_ROOM_CONNECTIONS = "connections";
    
    private static final String JSON_FROM = "from";
    private static final String JSON_TO = "to";

    /**
     * Maps each room to its direct subrooms. Every key has a non-null list, and edges added
     * through addSubRoom never repeat or form a cycle.
     */
    private Map<SimpleEventsRoom, List<SimpleEventsRoom>> rooms = new HashMap<SimpleEventsRoom, List<SimpleEventsRoom>>();
    
    /**
     * Restores a room graph from a JSON representation as JSON arrays like so:
     * 
     * {
     *      rooms: [ "r1", "r2", "r3" ...],
     *      connections: [ 
     *         { from: "r1", to: [ "r2" ] },
     *         { from: "r2", to: [ "r3" ] }
     *      ]
     * }
     * 
     * @param json
     * @throws JSONException 
     */
    public void fromJSON(JSONObject json) throws JSONException {
        // Existing rooms are discarded first. Rooms are added before connections because
        // addSubRoom ignores edges to unknown rooms. Such edges, self links and cycles are dropped
        // without notice. Both arrays are required, or getJSONArray throws.
        clear();
        JSONArray jroms = json.getJSONArray(JSON_ROOMS);
        if (jroms.length() != 0) {
            for (int i = 0; i < jroms.length(); i ++) {
                String rom = jroms.getString(i);
                addRoom(rom);
            }
        }
        
        JSONArray jconns = json.getJSONArray(JSON_ROOM_CONNECTIONS);
        if (jconns.length() != 0) {
            for (int i = 0; i < jconns.length(); i ++) {
                JSONObject jconn = jconns.getJSONObject(i);
                String from = jconn.getString(JSON_FROM);
                JSONArray jto = jconn.getJSONArray(JSON_TO);
                if (jto.length() != 0) {
                    for (int j = 0; j < jto.length(); j ++) {
                        String to = jto.getString(j);
                        addSubRoom(from, to);
                    }
                }
            }            
        }
    }
    
    /**
     * Serializes the room graph as JSON object. 
     * @see {@link #fromJSON(JSONObject)}
     * @return
     * @throws JSONException 
     */
    public JSONObject toJSON() throws JSONException {
        Set<String> roms = getAllRooms();
        
        JSONObject json = new JSONObject();
        
        JSONArray jroms = new JSONArray();
        for (String rom : roms) {
            jroms.put(rom);
        }
        json.put(JSON_ROOMS, jroms);
        
        JSONArray jconns = new JSONArray();
        // One entry per room, with an empty "to" array for rooms without subrooms.
        for (String from : roms) {
            JSONObject jconn = new JSONObject();
            jconn.put(JSON_FROM, from);
            List<SimpleEventsRoom> to = getSubRooms(from);
            JSONArray jto = new JSONArray();
            for (SimpleEventsRoom toR : to) {
                jto.put(toR.toString());
            }
            jconn.put(JSON_TO, jto);
            jconns.put(jconn);
        }
        json.put(JSON_ROOM_CONNECTIONS, jconns);        
        return json;
    }
    
    public void clear() {
        // getAllRooms returns a copy, so removing rooms while looping does not alter the set being
        // iterated.
        for (String rom : getAllRooms()) {
            removeRoom(rom);
        }
    }

    public void addRoom(String room) {
        rooms.putIfAbsent(new SimpleEventsRoom(room), new ArrayList<SimpleEventsRoom>());
    }
    
    public void removeRoom(String room) {
        SimpleEventsRoom rem = new SimpleEventsRoom(room);
        // The room is first dropped from every subroom list so no list keeps pointing at a removed
        // key.
        for (List<SimpleEventsRoom> sub : rooms.values()) {
            sub.remove(rem);
        }
        rooms.remove(new SimpleEventsRoom(room));
    }

    public void setSubRooms(String room, List<SimpleEventsRoom> subRooms) {
        SimpleEventsRoom rem = new SimpleEventsRoom(room);
        // The room must exist, otherwise this throws NullPointerException; the self, cycle and
        // duplicate checks of addSubRoom are not applied.
        rooms.get(rem).clear();
        rooms.get(rem).addAll(subRooms);
    }
    
    /** Adds a directed relationship between two rooms.
     * 
     * @param room
     * @param subRoom
     * @return whether the operation was successful or not
     */
    public boolean addSubRoom(String room, String subRoom) {
        SimpleEventsRoom rem = new SimpleEventsRoom(room);
        SimpleEventsRoom adding = new SimpleEventsRoom(subRoom);
        
        if (rooms.containsKey(rem) && rooms.containsKey(adding)) {
            if (room.equals(subRoom)) {
                // Do not allow reflexive rooms
                return false;
            } else {
                // Prevent cycles
                if (getAllDescendants(subRoom).contains(room)) {
                    return false; 
                }
            }
            // Add room unless it is already a subroom
            if (!rooms.get(rem).contains(adding))
                rooms.get(rem).add(adding);
            return true;
        }
        return false;
    }
    
    /**
     * Renames the room specified by roomName. She will be replaced in all containing lists.
     * @param roomName
     * @param newName
     */
    public void renameRoom(String roomName, String newName) {
        SimpleEventsRoom rem = new SimpleEventsRoom(roomName);
        if (!rooms.containsKey(rem))
            return;
        
        // For all rooms in the graph, which have "roomName" in their tree
        // addSubRoom will replace the "old" room with the new one
        addRoom(newName); // same as "add new room"
        for (SimpleEventsRoom sub : getSubRooms(roomName)) {
            addSubRoom(newName, sub.label);
        }
        for (String r : getAllRooms()) {
            if (getSubRooms(r).contains(rem)) {
                addSubRoom(r, newName);
            }
        }
        // Remove all traces of old name
        removeRoom(roomName);
    }

    public void removeSubRoom(String room, String subRoom) {
        SimpleEventsRoom rem = new SimpleEventsRoom(room);
        List<SimpleEventsRoom> roms = rooms.get(rem);
        if (roms != null) {
            roms.remove(new SimpleEventsRoom(subRoom));
        }
    }

    /**
     * Returns the live list, or null for an unknown room.
     */
    public List<SimpleEventsRoom> getSubRooms(String start) {
        return rooms.get(new SimpleEventsRoom(start));
    }
    
    String printGraph() {
        StringBuffer buf = new StringBuffer();
        
        for (SimpleEventsRoom key : rooms.keySet()) {
            buf.append(key);
            buf.append(rooms.get(key));
        }
        return buf.toString();
    }

    public Set<String> getAllRooms() {     
        // A fresh set in the map's iteration order, which can be iterated while the graph changes.
        Set<String> roms = new LinkedHashSet<String>();
        for (SimpleEventsRoom rom : rooms.keySet()) {
            roms.add(rom.toString());
        }
        return roms;
    }

    /**
     * Creates a room with the given label.
     * @param room
     * @return
     */
    public SimpleEventsRoom createRoom(String room) {
        // The room is not added to the graph.
        return new SimpleEventsRoom(room);
    }
    
    /** Get a list of all subrooms (and subrooms of these, ...) of "roomName".
     * 
     * @param roomName
     * @return
     */
    public Set<String> getAllDescendants(String roomName) {        
        // Iterative depth-first walk; visited stops repeats when subrooms are shared. The start
        // room is left out, and an unknown start gives an empty set.
        Set<String> visited = new LinkedHashSet<String>();
        // Use a stack to "collect" all rooms in order.
        final Stack<String> stack = new Stack<String>();
        List<SimpleEventsRoom> subRooms = getSubRooms(roomName);
        if (subRooms != null) {
            for (SimpleEventsRoom subRoom : subRooms) {
                stack.push(subRoom.label);
            }
            while (!stack.isEmpty()) {
                String r = stack.pop();
                if (!visited.contains(r)) {
                    visited.add(r);
                    List<SimpleEventsRoom> subs = getSubRooms(r);
                    for (SimpleEventsRoom sub : subs) {
                        stack.push(sub.label);
                    }
                }
            }
        }
        return visited;
    }

}
