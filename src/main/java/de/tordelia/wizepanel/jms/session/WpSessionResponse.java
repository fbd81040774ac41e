/*
 * Reports the outcome of session handling: which part it answers (source), when it was created,
 * optional data text, and an error name with its parameters, all convertible to and from JSON.
 * Most setters return this, so a response can be built in one chained expression. isError judges
 * the response by the error name alone.
 */
package de.tordelia.wizepanel.jms.session;

import org.json.JSONException;
import org.json.JSONObject;

public class WpSessionResponse
{
    public enum RESPONSE_SOURCE { NONE, EVENT, RESOURCE, COMMAND }

    private RESPONSE_SOURCE source = RESPONSE_SOURCE.NONE;
    /**
     * Set when the object is built, in epoch milliseconds; parsing JSON replaces it only when a
     * timestamp key is present.
     */
    private long timestamp = System.currentTimeMillis();
    private String errorName = "";
    private String errorParams = "";
    /**
     * Starts null, unlike the other strings, so a response without data leaves the key out, while
     * the empty error strings are still written as "".
     */
    private String data = null;

    private static final String JSON_KEY_SOURCE = "source";
    private static final String JSON_KEY_TIMESTAMP = "timestamp";
    private static final String JSON_KEY_DATA = "data";
    private static final String JSON_KEY_ERROR_NAME = "error_name";
    private static final String JSON_KEY_ERROR_PARAMS = "error_params";

    public WpSessionResponse()
    {
    }

    public WpSessionResponse(JSONObject jsonObject) throws JSONException
    {
        if( jsonObject.has(JSON_KEY_SOURCE) )
            this.source = RESPONSE_SOURCE.valueOf(jsonObject.getString(JSON_KEY_SOURCE));
        if( jsonObject.has(JSON_KEY_TIMESTAMP) )
            this.timestamp = jsonObject.getLong(JSON_KEY_TIMESTAMP);
        if( jsonObject.has(JSON_KEY_DATA) )
            this.data = jsonObject.getString(JSON_KEY_DATA);
        if( jsonObject.has(JSON_KEY_ERROR_NAME) )
            this.errorName = jsonObject.getString(JSON_KEY_ERROR_NAME);
        if( jsonObject.has(JSON_KEY_ERROR_PARAMS) )
            this.errorParams = jsonObject.getString(JSON_KEY_ERROR_PARAMS);
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        if(source != null)
            jsonObject.put(JSON_KEY_SOURCE, this.source.name());
        // Written every time because a primitive long cannot be null.
        jsonObject.put(JSON_KEY_TIMESTAMP, this.timestamp);
        if(data != null)
            jsonObject.put(JSON_KEY_DATA, this.data);
        if(errorName != null)
            jsonObject.put(JSON_KEY_ERROR_NAME, this.errorName);
        if(errorParams != null)
            jsonObject.put(JSON_KEY_ERROR_PARAMS, this.errorParams);
        return jsonObject;
    }

    public RESPONSE_SOURCE getSource() {
        return source;
    }

    public WpSessionResponse setSource(RESPONSE_SOURCE source) {
        this.source = source;
        return this;
    }

    public String getErrorName()
    {
        return errorName;
    }

    public WpSessionResponse setErrorName(final String text)
    {
        this.errorName = text;
        return this;
    }

    public String getErrorParams()
    {
        return errorParams;
    }

    public WpSessionResponse setErrorParams(final String text)
    {
        this.errorParams = text;
        return this;
    }

    public String getResponseData()
    {
        return this.data;
    }

    public WpSessionResponse setResponseData(final String data)
    {
        this.data = data;
        return this;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    /**
     * True only for a non-null, non-empty error name. errorParams is ignored, so a response that
     * has only error parameters still counts as success.
     */
    public boolean isError()
    {
        return (this.errorName != null && !this.errorName.isEmpty());
    }
}
