package de.tordelia.wizepanel.core;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * A count that shows as a number in a JSON string: the reader (the IDE's DB tab) takes each value
 * as a string.
 */
public class Counter implements JSONString {
    private int count = 0;

    public void inc() {
        count++;
    }

    @Override
    public String toJSONString() {
        return JSONObject.quote(Integer.toString(count));
    }
}
