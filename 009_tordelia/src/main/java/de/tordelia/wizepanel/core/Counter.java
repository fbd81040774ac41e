package de.tordelia.wizepanel.core;

import org.json.JSONString;

/**
 * A count that shows as a plain number in JSON output.
 */
public class Counter implements JSONString {
    private int count = 0;

    public void inc() {
        count++;
    }

    @Override
    public String toJSONString() {
        return Integer.toString(count);
    }
}
