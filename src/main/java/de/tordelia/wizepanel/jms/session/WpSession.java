/*
 * Holds up to five optional parts of a session message (attributes, command, response and event,
 * plus a resource) and converts them to and from one JSON object. The string constructor parses
 * the text and passes each present sub-object to the matching part's JSONObject constructor.
 * toJSON asks each non-null part for its own JSON, and the toString overloads turn that into text.
 */
package de.tordelia.wizepanel.jms.session;

import org.json.JSONException;
import org.json.JSONObject;

public class WpSession
{
    /**
     * Every part starts null and stays null unless it is set or found in parsed JSON, so callers
     * must null-check each getter.
     */
    private WpSessionAttributes attributes = null;
    private WpSessionResponse response = null;
    private WpSessionCommand command = null;
    private WpSessionResource resource = null;
    private WpSessionEvent event = null;

    private static final String JSON_KEY_ATTR = "attributes";
    private static final String JSON_KEY_COMMAND = "command";
    private static final String JSON_KEY_RESPONSE = "response";
    private static final String JSON_KEY_EVENT = "event";
    private static final String JSON_KEY_RESOURCE = "resource";

    public WpSession()
    {
    }

    /**
     * Throws JSONException when the text is not a JSON object. Each part is built only if its key
     * exists, so {"command":{"action":"wp_data"}} gives a session whose command is set while the
     * other four getters return null.
     */
    public WpSession(String jsonString) throws JSONException
    {
        JSONObject jsonObject = new JSONObject(jsonString);
        if( jsonObject.has(JSON_KEY_ATTR) )
            this.attributes = new WpSessionAttributes(jsonObject.getJSONObject(JSON_KEY_ATTR));
        if( jsonObject.has(JSON_KEY_COMMAND) )
            this.command = new WpSessionCommand(jsonObject.getJSONObject(JSON_KEY_COMMAND));
        if( jsonObject.has(JSON_KEY_RESPONSE) )
            this.response = new WpSessionResponse(jsonObject.getJSONObject(JSON_KEY_RESPONSE));
        if( jsonObject.has(JSON_KEY_EVENT) )
            this.event = new WpSessionEvent(jsonObject.getJSONObject(JSON_KEY_EVENT));
        if( jsonObject.has(JSON_KEY_RESOURCE) )
            this.resource = new WpSessionResource(jsonObject.getJSONObject(JSON_KEY_RESOURCE));
    }

    public WpSessionAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(WpSessionAttributes attributes) {
        this.attributes = attributes;
    }

    public WpSessionCommand getCommand() {
        return command;
    }

    public void setCommand(WpSessionCommand command) {
        this.command = command;
    }

    public WpSessionResponse getResponse() {
        return response;
    }

    public void setResponse(WpSessionResponse response) {
        this.response = response;
    }

    public WpSessionEvent getEvent() {
        return event;
    }

    public void setEvent(WpSessionEvent event) {
        this.event = event;
    }

    public WpSessionResource getResource() {
        return resource;
    }

    public void setResource(WpSessionResource resource) {
        this.resource = resource;
    }

    /**
     * Null parts are left out rather than written as JSON null, so parsing the output again leaves
     * those same parts null.
     */
    private JSONObject toJSON() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        if(attributes != null)
            jsonObject.put(JSON_KEY_ATTR, this.attributes.toJSON());
        if(command != null)
            jsonObject.put(JSON_KEY_COMMAND, this.command.toJSON());
        if(response != null)
            jsonObject.put(JSON_KEY_RESPONSE, this.response.toJSON());
        if(event != null)
            jsonObject.put(JSON_KEY_EVENT, this.event.toJSON());
        if(resource != null)
            jsonObject.put(JSON_KEY_RESOURCE, this.resource.toJSON());
        return jsonObject;
    }

    @Override
    public String toString()
    {
        // A serialization failure is printed and turned into "{}", so callers never see
        // JSONException but cannot tell a failed conversion from an empty session.
        try
        {
            return toJSON().toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Pretty-prints with the given number of spaces per nesting level and uses the same "{}"
     * fallback on failure.
     */
    public String toString(int indent)
    {
        try
        {
            return toJSON().toString(indent);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "{}";
        }
    }
}
