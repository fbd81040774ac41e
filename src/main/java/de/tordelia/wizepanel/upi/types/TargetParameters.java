/*
 * Holds one display target's settings and its reported status values, converts them to and from
 * JSON, and derives battery and radio percentages from the raw readings. The settings are name,
 * rotation, screen update method, required latency and comment. fromJSON fills only the keys it
 * finds, and toJSON writes every stored field plus the two derived levels. copyFrom moves only the
 * status values, while fullCopyFrom also moves the settings. equals and hashCode compare the same
 * thirteen fields, so equal objects always hash alike.
 */
package de.tordelia.wizepanel.upi.types;

import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.upi.routing.UpiRoutingNaming;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetParameters {

	/**
	 * JSON keys shared by fromJSON and toJSON; the name and screen-update-method keys come from
	 * UpiRoutingNaming instead.
	 */
	public static final String PARAM_ROTATION = "rotation";
	public static final String PARAM_FIELD = "field";
	public static final String PARAM_COMPLETED = "goodta";
	public static final String PARAM_FAILED = "badta";
	public static final String PARAM_LASTSEEN = "lastseen";
	public static final String PARAM_BAT_PASSIVE = "batpas";
	public static final String PARAM_BAT_UPDATE = "batupd";
	/**
	 * PARAM_LATENCY fills the wakeup field and PARAM_REQ_LATENCY fills req_wakeup, so the two
	 * "latency" keys map to differently named fields.
	 */
	public static final String PARAM_LATENCY = "latency";
	public static final String PARAM_REQ_LATENCY = "req_latency";
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_COMMENT = "comment";
	/**
	 * Written by toJSON only and never read by fromJSON, so these two keys are recomputed on every
	 * export rather than stored.
	 */
	public static final String PARAM_BATTERY_LEVEL = "battery_level";
	public static final String PARAM_RADIO_LEVEL = "radio_level";

	/**
	 * Field initializers already give these defaults; the no-argument constructor sets the same
	 * values again.
	 */
	private String name = "";
	private int rotation = 0;
	private int screen_update_method = 0;

	private int req_wakeup = 0;
	private String comment = "";
	/**
	 * target_parameters
	 */
	private int field = 0;
	private int good_ta = 0;
	private int bad_ta = 0;
	private int last_seen = 0;
	private int wakeup = 0;
	private int battery_passive = 0;
	private int battery_active = 0;
	private int type = 0;
	
	

	public TargetParameters() {
		this.name = "";
		this.rotation = 0;
		this.screen_update_method = 0;

		this.field = 0x00000000;
		this.good_ta = 0x00000000;
		this.bad_ta = 0x00000000;
		this.last_seen = 0x00000000;
		this.wakeup = 0x00000000;
		this.req_wakeup = 0x00000000;
		this.battery_passive = 0x00000000;
		this.battery_active = 0x00000000;
		this.type = 0x00000000;
		
		this.comment = "";
	}

	/**
	 * If the text is not valid JSON, the constructor returns early and the object keeps every
	 * default (empty name, all zeros) with no error reported.
	 */
	public TargetParameters(String targetParameters) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(targetParameters);
		} catch (JSONException e) {
			return;
		}
		fromJSON(jsonObj);
	}

	public TargetParameters(JSONObject jsonObj) {
		// No JSONException handling protects a null argument here: the first getString call in
		// fromJSON would throw a NullPointerException.
		fromJSON(jsonObj);
	}
	
	/**
	 * Copies the target_parameters values. The settings (name, rotation, screen_update_method,
	 * req_wakeup and comment) are left as they are.
	 */
	public void copyFrom(TargetParameters parameters) {
		// Only the status readings are copied; the settings listed in the Javadoc keep their
		// current values.
		this.field = parameters.field;
		this.good_ta = parameters.good_ta;
		this.bad_ta = parameters.bad_ta;
		this.last_seen = parameters.last_seen;
		this.wakeup = parameters.wakeup;
		this.battery_passive = parameters.battery_passive;
		this.battery_active = parameters.battery_active;
		this.type = parameters.type;
	}

	public void fullCopyFrom(TargetParameters parameters) {
		// Status values are copied first through copyFrom, then the five settings, so the two
		// objects become equal under equals.
		copyFrom(parameters);
		this.name = parameters.name;
		this.rotation = parameters.rotation;
		this.screen_update_method = parameters.screen_update_method;
		
		this.req_wakeup = parameters.req_wakeup;
		this.comment = parameters.comment;
	}

	/**
	 * Each key is read in its own try block, so a missing or wrongly typed key leaves only that
	 * one field unchanged and the rest still load. Fields whose keys are absent keep their
	 * previous value.
	 */
	private void fromJSON(JSONObject jsonObj) {
		try {
			name = jsonObj.getString(UpiRoutingNaming.UpiRoutingTargetParams.NAME.toString());
		} catch (JSONException e1) {
		}
		try {
			rotation = jsonObj.getInt(PARAM_ROTATION);
		} catch (JSONException e1) {
		}
		try {
			screen_update_method = jsonObj.getInt(UpiRoutingNaming.UpiRoutingTargetParams.SCREEN_UPDATE_METHOD.toString());
		} catch (JSONException e1) {
		}

		try {
			comment = jsonObj.getString(PARAM_COMMENT);
		} catch (JSONException e) {
		}

		/**
		 * target_parameters
		 */
		try {
			field = jsonObj.getInt(PARAM_FIELD);
		} catch (JSONException e) {
		}
		try {
			good_ta = jsonObj.getInt(PARAM_COMPLETED);
		} catch (JSONException e) {
		}
		try {
			bad_ta = jsonObj.getInt(PARAM_FAILED);
		} catch (JSONException e) {
		}
		try {
			last_seen = jsonObj.getInt(PARAM_LASTSEEN);
		} catch (JSONException e) {
		}
		try {
			wakeup = jsonObj.getInt(PARAM_LATENCY);
		} catch (JSONException e) {
		}
		
		try {
			req_wakeup = jsonObj.getInt(PARAM_REQ_LATENCY);
		} catch (JSONException e) {
		}
		
		try {
			battery_passive = jsonObj.getInt(PARAM_BAT_PASSIVE);
		} catch (JSONException e) {
		}
		try {
			battery_active = jsonObj.getInt(PARAM_BAT_UPDATE);
		} catch (JSONException e) {
		}
		try {
			type = jsonObj.getInt(PARAM_TYPE);
		} catch (JSONException e) {
		}
	}

	/**
	 * battery_level and radio_level are computed at call time from the current status fields, so
	 * they change whenever those setters are used.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObj = new JSONObject();

		jsonObj.put(UpiRoutingNaming.UpiRoutingTargetParams.NAME.toString(), this.name);
		jsonObj.put(PARAM_ROTATION, rotation);
		jsonObj.put(UpiRoutingNaming.UpiRoutingTargetParams.SCREEN_UPDATE_METHOD.toString(), screen_update_method);
		jsonObj.put(PARAM_BATTERY_LEVEL, getBatteryLevel());
		jsonObj.put(PARAM_RADIO_LEVEL, getRadioLevel());

		jsonObj.put(PARAM_REQ_LATENCY, req_wakeup);

		/**
		 * target_parameters
		 */
		jsonObj.put(PARAM_COMMENT, comment);
		jsonObj.put(PARAM_FIELD, field);
		jsonObj.put(PARAM_COMPLETED, good_ta);
		jsonObj.put(PARAM_FAILED, bad_ta);
		jsonObj.put(PARAM_LASTSEEN, last_seen);
		jsonObj.put(PARAM_LATENCY, wakeup);
		jsonObj.put(PARAM_BAT_PASSIVE, battery_passive);
		jsonObj.put(PARAM_BAT_UPDATE, battery_active);
		jsonObj.put(PARAM_TYPE, type);

		return jsonObj;

	}

	public int getField() {
		return field;
	}

	public void setField(int field) {
		this.field = field;
	}

	public int getGoodTransmissions() {
		return good_ta;
	}

	public void setGoodTransmissions(int good_ta) {
		this.good_ta = good_ta;
	}

	public int getBadTransmissions() {
		return bad_ta;
	}

	public void setBadTransmissions(int bad_ta) {
		this.bad_ta = bad_ta;
	}

	public int getLastSeen() {
		return last_seen;
	}

	public void setLastSeen(int last_seen) {
		this.last_seen = last_seen;
	}

	public int getWakeup() {
		return wakeup;
	}

	public void setWakeup(int wakeup) {
		this.wakeup = wakeup;
	}

	public int getRequiredWakeup() {
		return req_wakeup;
	}

	public void setRequiredWakeup(int req_wakeup) {
		this.req_wakeup = req_wakeup;
	}

	public int getBatteryPassive() {
		return battery_passive;
	}

	public void setBatteryPassive(int battery_passive) {
		this.battery_passive = battery_passive;
	}

	public int getBatteryActive() {
		return battery_active;
	}

	public void setBatteryActive(int battery_active) {
		this.battery_active = battery_active;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		try {
			// Pretty-prints with an indent of 4; if serialization throws, "{}" is returned instead
			// of propagating.
			return toJSON().toString(4);
		} catch (JSONException e) {
			return "{}";
		}
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, and maps a null name or comment to 0
		// because the setters accept null.
		final int prime = 31;
		int result = 1;
		result = prime * result + bad_ta;
		result = prime * result + battery_active;
		result = prime * result + battery_passive;
		result = prime * result + ((comment == null) ? 0 : comment.hashCode());
		result = prime * result + field;
		result = prime * result + good_ta;
		result = prime * result + last_seen;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + req_wakeup;
		result = prime * result + rotation;
		result = prime * result + screen_update_method;
		result = prime * result + type;
		result = prime * result + wakeup;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance never equals a TargetParameters.
		if (getClass() != obj.getClass())
			return false;
		TargetParameters other = (TargetParameters) obj;
		if (bad_ta != other.bad_ta)
			return false;
		if (battery_active != other.battery_active)
			return false;
		if (battery_passive != other.battery_passive)
			return false;
		if (comment == null) {
			if (other.comment != null)
				return false;
		} else if (!comment.equals(other.comment))
			return false;
		if (field != other.field)
			return false;
		if (good_ta != other.good_ta)
			return false;
		if (last_seen != other.last_seen)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (req_wakeup != other.req_wakeup)
			return false;
		if (rotation != other.rotation)
			return false;
		if (screen_update_method != other.screen_update_method)
			return false;
		if (type != other.type)
			return false;
		if (wakeup != other.wakeup)
			return false;
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getScreenUpdateMethod() {
		return screen_update_method;
	}

	public void setScreenUpdateMethod(int screen_update_method) {
		this.screen_update_method = screen_update_method;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Maps field linearly onto 0..100 and clamps it: -10 gives 100 and -89 gives 0. For -50,
	 * (-40)/-79*100 is 50.6, cast to 50, which gives 100-50=50. For 0, the scaled value is -12,
	 * clamped to 0, which gives 100.
	 */
	public int getRadioLevel() {
		return 100 - Math.min(100, Math.max(
				(int) ((field + 10) / -79f * 100), 0));
	}

	public int getBatteryLevel() {
		// min 2.0V or 2.5V, depending on the display type
		// max 3.2V
		int max = -1, min = -1;
		// Both readings at zero means nothing has been reported, so -1 signals unknown rather than
		// 0%.
		if (battery_active==0 && battery_passive==0) {
			return -1;
		}
		
		// The numeric type is turned into a Display so its type constant can pick the voltage
		// bounds; any type other than the three cases gives -1.
		Display display = new Display(type);
		switch (display.getType()) {
		case TYPE_057:
			min = 2000;
			max = 3200;
			break;
		case TYPE_060:
		case TYPE_097:
			min = 2500;
			max = 3200;
			break;
		default:
			// not handled
			return -1;
		}
		// Starting at 100 means a single nonzero reading decides alone, and each later reading can
		// only lower the result.
		int s0 = 100;
		// Zero readings are skipped as unreported. Nonzero ones are clamped into [min,max] before
		// scaling, so the result stays in 0..100.
		for (int bat : new int[] { battery_passive, battery_active }) {
			if (bat == 0) {
				continue;
			}
			if (bat > max) {
				bat = max;
			} else if (bat < min) {
				bat = min;
			}

			// Integer division truncates. For TYPE_057, passive 2600 gives 100*600/1200=50 and
			// active 2300 gives 25, so 25 is returned as the weaker reading. max-min is never zero
			// because min is below max in every handled case.
			int s = 100*(bat-min)/(max-min);

			if (s < s0) {
				s0 = s;
			}
		}
		return s0;
	}
}
