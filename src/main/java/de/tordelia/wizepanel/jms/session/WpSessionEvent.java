/*
 * Names a resource and a target station for a session event and converts both to and from JSON.
 * Fields missing from the JSON keep their empty-string defaults, and toJSON leaves out any field
 * set to null.
 */
package de.tordelia.wizepanel.jms.session;

import org.json.JSONException;
import org.json.JSONObject;

public class WpSessionEvent
{
    private String resourceName = "";
    private String targetStationName = "";

    private static final String JSON_KEY_RESOURCE_NAME = "resource_name";
    private static final String JSON_KEY_TARGET_NAME = "target_name";

    public WpSessionEvent()
    {
    }

    public WpSessionEvent(final JSONObject jsonObject) throws JSONException
    {
        if( jsonObject.has(JSON_KEY_RESOURCE_NAME) )
            this.resourceName = jsonObject.getString(JSON_KEY_RESOURCE_NAME);
        if( jsonObject.has(JSON_KEY_TARGET_NAME) )
            this.targetStationName = jsonObject.getString(JSON_KEY_TARGET_NAME);
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        if(resourceName != null)
            jsonObject.put(JSON_KEY_RESOURCE_NAME, this.resourceName);
        if(targetStationName != null)
            jsonObject.put(JSON_KEY_TARGET_NAME, this.targetStationName);
        return jsonObject;
    }

    /**
     * Copies both names, giving a separate event with the same values.
     */
    public WpSessionEvent(WpSessionEvent other)
    {
        this.resourceName = other.resourceName;
        this.targetStationName = other.targetStationName;
    }

    public String getResourceName() {
        return resourceName;
    }

    /**
     * Returns this so calls can be chained, unlike setTargetStationName.
     */
    public WpSessionEvent setResourceName(String resourceName) {
        this.resourceName = resourceName;
        return this;
    }

    public String getTargetStationName() {
        return targetStationName;
    }

    public void setTargetStationName(final String stationName) {
        this.targetStationName = stationName;
    }
}
