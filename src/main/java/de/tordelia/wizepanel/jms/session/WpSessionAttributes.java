/*
 * Describes a session: an id, a create or delete command, an originator, a tag and free info text,
 * with conversion to and from JSON and value-based equality. The no-argument constructor fills
 * defaults, and the tag constructor builds on it. The JSONObject constructor copies only the keys
 * that are present and leaves the other fields null. toJSON writes only non-null fields, so a
 * partly filled object comes back from JSON with the same gaps.
 */
package de.tordelia.wizepanel.jms.session;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WpSessionAttributes
{
    public enum SESSION_COMMAND { NONE, CREATE, DELETE }
    public enum SESSION_ORIGINATOR { EXTERN, STUDIO, SERVER, ADAPTER }
    public enum SESSION_TAG { NONE, IDE, EXTERN }

    private String id;
    private SESSION_COMMAND command = null;
    /**
     * Stored as a string rather than a SESSION_ORIGINATOR, so values outside the enum can arrive
     * through JSON or the String setter and are kept as given.
     */
    private String originator;
    private SESSION_TAG tag;
    private String info;

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_COMMAND = "command";
    private static final String JSON_KEY_ORIGIN = "origin";
    private static final String JSON_KEY_TAG = "tag";
    private static final String JSON_KEY_INFO = "info";

    /**
     * Defaults are a fresh random UUID string as id, command CREATE, originator "EXTERN", tag IDE
     * and empty info. Each call gets a new id, so two default instances differ in id and compare
     * unequal.
     */
    public WpSessionAttributes()
    {
        if(id == null)
            id = UUID.randomUUID().toString();

        command = SESSION_COMMAND.CREATE;
        originator = SESSION_ORIGINATOR.EXTERN.name();
        tag = SESSION_TAG.IDE;
        info = "";
    }

    public WpSessionAttributes(JSONObject jsonObject) throws JSONException
    {
        if( jsonObject.has(JSON_KEY_ID) )
            this.id = jsonObject.getString(JSON_KEY_ID);
        // valueOf needs the exact constant name, e.g. "DELETE"; any other text, including
        // lowercase "delete", throws IllegalArgumentException out of this constructor. The tag is
        // parsed the same way.
        if( jsonObject.has(JSON_KEY_COMMAND) )
            this.command = SESSION_COMMAND.valueOf(jsonObject.getString(JSON_KEY_COMMAND));
        if( jsonObject.has(JSON_KEY_ORIGIN) )
            this.originator = jsonObject.getString(JSON_KEY_ORIGIN);
        if( jsonObject.has(JSON_KEY_TAG) )
            this.tag = SESSION_TAG.valueOf(jsonObject.getString(JSON_KEY_TAG));
        if( jsonObject.has(JSON_KEY_INFO) )
            this.info = jsonObject.getString(JSON_KEY_INFO);
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        if(id != null)
            jsonObject.put(JSON_KEY_ID, this.id);
        if(command != null)
            jsonObject.put(JSON_KEY_COMMAND, this.command.name());
        if(originator != null)
            jsonObject.put(JSON_KEY_ORIGIN, this.originator);
        if(tag != null)
            jsonObject.put(JSON_KEY_TAG, this.tag.name());
        if(info != null)
            jsonObject.put(JSON_KEY_INFO, this.info);
        return jsonObject;
    }

    /**
     * Calls the default constructor first, so id, command, originator and info get their defaults
     * and only the tag is replaced.
     */
    public WpSessionAttributes(SESSION_TAG tag)
    {
        this();
        this.tag = tag;
    }

    @Override
    public int hashCode()
    {
        // Mixes all five fields with the usual multiply-by-31 scheme, counting null as 0. These
        // are the fields equals compares, so equal objects get equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((command == null) ? 0 : command.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((info == null) ? 0 : info.hashCode());
        result = prime * result + ((originator == null) ? 0 : originator.hashCode());
        result = prime * result + ((tag == null) ? 0 : tag.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WpSessionAttributes other = (WpSessionAttributes) obj;
        // Enum fields are compared by identity, which is enough because each constant exists once;
        // the string fields use null-aware equals.
        if (command != other.command)
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (info == null) {
            if (other.info != null)
                return false;
        } else if (!info.equals(other.info))
            return false;
        if (originator == null) {
            if (other.originator != null)
                return false;
        } else if (!originator.equals(other.originator))
            return false;
        if (tag != other.tag)
            return false;
        return true;
    }

    public String getID() {
        return id;
    }

    public WpSessionAttributes setID(final String id) {
        this.id = id;
        return this;
    }

    public SESSION_COMMAND getCommand() {
        return command;
    }

    public void setCommand(SESSION_COMMAND command) {
        this.command = command;
    }

    public String getOriginator() {
        return originator;
    }

    /**
     * Stores the constant's name, e.g. ADAPTER becomes "ADAPTER", which is what getOriginator
     * later returns.
     */
    public void setOriginator(final SESSION_ORIGINATOR originator) {
        this.originator = originator.name();
    }

    public void setOriginator(final String originator) {
        this.originator = originator;
    }

    public SESSION_TAG getTag() {
        return tag;
    }

    public void setTag(SESSION_TAG tag) {
        this.tag = tag;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Decided only by the tag being IDE; the originator, even "STUDIO", is not looked at.
     */
    public boolean isStudio()
    {
        return this.tag == SESSION_TAG.IDE;
    }
}
