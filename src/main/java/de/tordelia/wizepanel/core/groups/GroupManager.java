/*
 * Keeps the process-wide list of groups in one shared instance and converts it to and from JSON
 * text, with a file round trip built on top. Saving writes one JSON object whose keys are group
 * names and whose values hold the id, four string arrays and three strings. Loading clears the
 * list and rebuilds it from that shape through add. Group names stay unique because add first
 * removes any group with the same name and then appends.
 */
package de.tordelia.wizepanel.core.groups;

import de.tordelia.wizepanel.core.WpFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages Groups
 */
public class GroupManager {

    /**
     * Keys inside each group's JSON entry; the group name itself is the outer key, not one of
     * these.
     */
    private final static String JId = "id";
    private final static String JTemplates = "templates";
    private final static String JAdapters = "adapters";
    private final static String JWizePanels = "wizepanels";
    private final static String JSimpleRooms = "simplerooms";
    private final static String JHistoryDuration = "historyduration";
    private final static String JTimeTableStart = "startofweek";
    private final static String JLocaleLang = "localelang";

    private final List<GroupData> groups = new LinkedList<GroupData>();

    /**
     * Created eagerly and returned by getManager, so all callers share one groups list.
     */
    private final static GroupManager instance = new GroupManager();

    public static GroupManager getManager() {
        return instance;
    }

    /**
     * If the read yields null, fromString returns false and leaves the current groups untouched.
     */
    public boolean fromFile(String filename){
        return fromString(WpFileUtils.readTextFile(new File(filename)));
    }

    public void saveToFile(String filename){
        WpFileUtils.writeTextToFile(new File(filename),toString());
    }

    @Override
    public String toString() {
        // A JSONException while building an entry is printed, and the object built so far is still
        // returned, so the text may hold only some of the groups.
        JSONObject root = new JSONObject();
        try {
            for (GroupData data : groups) {
                JSONObject dataJSON = new JSONObject();
                dataJSON.put(JId,data.id);
                dataJSON.put(JTemplates,data.templates);
                dataJSON.put(JWizePanels,data.wizpanels);
                dataJSON.put(JAdapters,data.adapters);
                dataJSON.put(JSimpleRooms,data.simpleRooms);
                dataJSON.put(JHistoryDuration,data.historyDuration);
                dataJSON.put(JTimeTableStart,data.timeTableStart);
                dataJSON.put(JLocaleLang,data.localeLang);
                root.put(data.name,dataJSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    /**
     * Returns the internal list itself, so changes made by callers alter the manager's groups
     * directly.
     */
    public List<GroupData> getGroups(){
        return groups;
    }

    public GroupData getGroupByName(String name){
        for(GroupData g:groups){
            if(g.name.equals(name))
                return g;
        }
        return null;
    }

    /**
     * group must be non-null; an unknown name gives null rather than an empty list.
     */
    public List<String> getTemplatesForGroup(String group){
        for(GroupData g:groups){
            if(group.equals(g.name))
                return g.templates;
        }
        return null;
    }

    public List<String> getPanelsForGroup(String group){
        for(GroupData g:groups){
            if(group.equals(g.name))
                return g.wizpanels;
        }
        return null;
    }

    /**
     * Re-adding an existing name replaces the old entry and moves the group to the end of the
     * list.
     */
    public void add(String name, String id, List<String> templates, List<String> adapters, List<String> wizpanels, List<String> simpleRooms, String historyDuration, String timeTableStart, String localeLang){
        remove(name);
        groups.add(new GroupData(name,id,templates,adapters,wizpanels,simpleRooms,historyDuration,timeTableStart,localeLang));
    }

    public void add(GroupData data){
        remove(data.name);
        groups.add(data);
    }

    /**
     * Stops at the first match, which is enough while add keeps names unique.
     */
    public void remove(String name){
        for(Iterator<GroupData> it = groups.iterator();it.hasNext();){
            if(it.next().name.equals(name)) {
                it.remove();
                return;
            }
        }
    }

    public void clear(){
        groups.clear();
    }

    public boolean fromString(String content){
        if(content == null)
            return false;

        // The list is emptied before parsing, so a JSON error part-way leaves only the groups read
        // before it, and the method returns false.
        this.groups.clear();

        if(content.equals("{}"))
            return true;

        try {
            JSONObject root = new JSONObject(content);
            if(root.length() == 0) return true;
            // Groups are added in whatever key order the JSONObject yields, which need not match
            // the saved order. Each entry needs every key, or getString or getJSONArray throws and
            // loading stops.
            for(String name : JSONObject.getNames(root)){
                JSONObject dHandler = root.getJSONObject(name);
                add(name,
                        dHandler.getString(JId),
                        jArrayToList(dHandler.getJSONArray(JTemplates)),
                        jArrayToList(dHandler.getJSONArray(JAdapters)),
                        jArrayToList(dHandler.getJSONArray(JWizePanels)),
                        jArrayToList(dHandler.getJSONArray(JSimpleRooms)),
                        dHandler.getString(JHistoryDuration),
                        dHandler.getString(JTimeTableStart),
                        dHandler.getString(JLocaleLang)
                );
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<String> jArrayToList(JSONArray array) throws JSONException {
        List<String> lst = new ArrayList<String>();
        for(int i = 0;i<array.length();i++){
            lst.add(array.getString(i));
        }
        return lst;
    }
}
