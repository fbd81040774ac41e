/*
 * Lets a type write its state to a JSONObject and rebuild itself from one.
 */
package de.tordelia.wizepanel.upi;

import org.json.JSONException;
import org.json.JSONObject;

public interface IUpiJsonable {
    public JSONObject toJson() throws JSONException;
    public void fromJson(JSONObject json) throws JSONException;
}
