/*
 * Holds the user list in one shared singleton and reads and writes it as a JSON object whose keys
 * are user names and whose values carry password, role, groups and id. Every method that reads or
 * changes the list is synchronized on the manager, and getUsers hands out a copy. Loading replaces
 * the list only when the whole text parsed. add first removes any user of the same name, so names
 * stay unique.
 */
package de.tordelia.wizepanel.core.users;

import de.tordelia.wizepanel.core.WpFileUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages Users, stored as one JSON object keyed by user name.
 */
public class UserManager {

    private final static String JPassword = "password";
    private final static String JRole = "role";
    private final static String JAssignedGroup = "group";
    private final static String JMainGroup = "maingroup";
    private final static String JId = "id";

    private final List<UserData> users = new LinkedList<UserData>();

    private final static UserManager instance = new UserManager();

    public static UserManager getManager() {
        return instance;
    }

    public boolean fromFile(String filename){
        return fromString(WpFileUtils.readTextFile(new File(filename)));
    }

    public void saveToFile(String filename){
        WpFileUtils.writeTextToFile(new File(filename),toString());
    }

    @Override
    public synchronized String toString() {
        JSONObject root = new JSONObject();
        try {
            for (UserData data : users) {
                JSONObject dataJSON = new JSONObject();
                dataJSON.put(JPassword,data.password);
                dataJSON.put(JRole,data.role.name());
                dataJSON.put(JAssignedGroup,data.assignedGroup);
                dataJSON.put(JMainGroup,data.mainGroup);
                dataJSON.put(JId,data.id);
                // A repeated name would overwrite the earlier entry here, but add keeps names
                // unique.
                root.put(data.name,dataJSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    public synchronized List<UserData> getUsers(){
        return new LinkedList<UserData>(users);
    }

    /**
     * A name not stored yet (a new user in the making) gets a blank user: no password, no group, id "".
     */
    public synchronized UserData getUser(String name){
        for(UserData u:users){
            if(u.name.equals(name))
                return u;
        }
        // The blank user is returned only and is not added to the list.
        return new UserData(name, "", UserData.UserRole.INTERNAL, "none", "", "");
    }

    public void add(String name, String password, UserData.UserRole role, String assignedGroup, String mainGroup){
        add(name, password, role, assignedGroup, mainGroup, "");
    }

    public synchronized void add(String name, String password, UserData.UserRole role, String assignedGroup, String mainGroup, String id){
        // Removing first keeps one entry per name; the new entry goes to the end, so re-adding a
        // user moves it last.
        remove(name);
        users.add(new UserData(name,password,role,assignedGroup,mainGroup,id));
    }

    /**
     * The replaced user keeps its id.
     */
    public synchronized void replace(String old_name, String name, String password, UserData.UserRole role, String assignedGroup, String mainGroup){
        // An unknown old_name yields the blank user, so the new entry gets that blank user's empty
        // id. Renaming onto an existing name also drops that user, because add removes it.
        UserData old = getUser(old_name);
        remove(old_name);
        add(name, password, role, assignedGroup, mainGroup, old == null ? "" : old.id);
    }

    public synchronized void remove(String name){
        for(Iterator<UserData> it = users.iterator();it.hasNext();){
            // Only the first match is removed; add keeps at most one.
            if(it.next().name.equals(name)) {
                it.remove();
                return;
            }
        }
    }

    /**
     * Returns false for null content or invalid JSON.
     */
    public synchronized boolean fromString(String content){
        if(content == null)
            return false;
        try {
            JSONObject root = new JSONObject(content);
            List<UserData> loaded = new LinkedList<UserData>();
            for(String name : root.keySet()){
                // password and role are required: a missing field or non-object value throws
                // JSONException, and an unknown role name makes valueOf throw
                // IllegalArgumentException. Either way the current list stays untouched, because
                // loaded is swapped in only at the end.
                JSONObject d = root.getJSONObject(name);
                loaded.add(new UserData(name,
                        d.getString(JPassword),
                        UserData.UserRole.valueOf(d.getString(JRole)),
                        d.optString(JAssignedGroup, "none"),
                        d.optString(JMainGroup, ""),
                        d.optString(JId, "")));
            }
            users.clear();
            users.addAll(loaded);
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }
}
