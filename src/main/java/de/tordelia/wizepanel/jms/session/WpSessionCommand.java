/*
 * Carries a command addressed to a panel: an action string (the constants list the known ones), a
 * panel id in wpid and string parameters, convertible to and from JSON. Each instance keeps its
 * parameters in one final map. Every constructor and setParams copy entries into it rather than
 * sharing the caller's map, while getParams hands out the live map.
 */
package de.tordelia.wizepanel.jms.session;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WpSessionCommand
{
    public static final String COMMAND_ACTION_WP_IMAGE = "wp_image";
    public static final String COMMAND_ACTION_WP_LATENCY = "wp_latency";
    public static final String COMMAND_ACTION_WP_SCREEN_UPDATE_METHOD = "wp_screen_update_method";
    public static final String COMMAND_ACTION_WP_DATA = "wp_data";
    public static final String COMMAND_ACTION_DP_ADDRESS = "dp_address";
    public static final String COMMAND_ACTION_DP_FIRMWARE = "dp_firmware";
    public static final String COMMAND_ACTION_DP_RESTART = "dp_restart";

    /**
     * Action and wpid default to empty strings, so toJSON writes them as "" unless they were set
     * to null.
     */
    private String action = "";
    private String wpid = "";
    private final Map<String, String> params = new HashMap<>();

    private static final String JSON_KEY_ACTION = "action";
    private static final String JSON_KEY_WPID = "wpid";
    private static final String JSON_KEY_PARAMS = "params";

    public WpSessionCommand()
    {
    }

    public WpSessionCommand(JSONObject jsonObject) throws JSONException
    {
        if( jsonObject.has(JSON_KEY_ACTION) )
            this.action = jsonObject.getString(JSON_KEY_ACTION);
        if( jsonObject.has(JSON_KEY_WPID) )
            this.wpid = jsonObject.getString(JSON_KEY_WPID);
        if( jsonObject.has(JSON_KEY_PARAMS) )
        {
            JSONObject params = jsonObject.getJSONObject(JSON_KEY_PARAMS);
            // The length check skips an empty params object, for which org.json's getNames returns
            // null instead of an array the loop could walk.
            if( params.length() > 0 )
            {
                String[] paramNames = JSONObject.getNames(params);
                for(String paramName : paramNames)
                {
                    String paramValue = params.getString(paramName);
                    this.params.put(paramName, paramValue);
                }
            }
        }
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        if(action != null)
            jsonObject.put(JSON_KEY_ACTION, this.action);
        if(wpid != null)
            jsonObject.put(JSON_KEY_WPID, this.wpid);

        // The params object is always written, even when empty, so an untouched instance
        // serializes with action "", wpid "" and an empty params object.
        JSONObject params = new JSONObject();
        for(String key : this.params.keySet())
            params.put(key, this.params.get(key));
        jsonObject.put(JSON_KEY_PARAMS, params);

        return jsonObject;
    }

    /**
     * Copies the other command's parameters into this instance's own map, so later changes to
     * either command's params do not reach the other.
     */
    public WpSessionCommand(final WpSessionCommand other)
    {
        this.action = other.action;
        this.wpid = other.wpid;
        setParams(other.params);
    }

    public WpSessionCommand(final String action, final String wpName, final Map<String, String> params)
    {
        this.action = action;
        this.wpid = wpName;
        setParams(params);
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public String getWizePanelID()
    {
        return wpid;
    }

    public void setWizePanelID(String wpid)
    {
        this.wpid = wpid;
    }

    /**
     * Returns the internal map itself; changes made through it appear in the next toJSON.
     */
    public Map<String, String> getParams()
    {
        return this.params;
    }

    /**
     * Clears first, so the call replaces the parameters rather than merging them; null leaves them
     * empty.
     */
    public void setParams(final Map<String, String> inputParams)
    {
        this.params.clear();
        if(inputParams != null)
            this.params.putAll(inputParams);
    }
}
