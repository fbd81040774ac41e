/*
 * Holds the reported status of one panel item: serial number, field strength, transaction
 * counters, last-seen time, two battery readings and wakeup time, plus resource ids, a display
 * flag and last-update state. Values come in from a packed byte array, a JSON object, tagged text
 * or another item, and go out as tagged text (compact, full or HTML) or JSON. Text output and
 * parsing share the tag enum and separators, so compact text written with the default separators
 * is read back by parse(String) into the same numeric fields. Ordering uses only the serial
 * number, while equals and hashCode compare every field.
 */
package de.tordelia.wizepanel.prot.data;

import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardEntry;
import de.tordelia.wizepanel.upi.WpUpiNaming.WpUpiParamsNames;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class WizePanelItemType.
 */
public class WizePanelItemType implements Comparable<WizePanelItemType> {

	/**
	 * Separator between a tag and its value; build adds one space after it, which parse later
	 * trims away.
	 */
	public static final String WP_DESCR_TAG_VALUE_SEP = ":";
	public static final String WP_DESCR_TAGS_SEP = "\n";
	public static final String WP_DESCR_TAGS_SEP_HTML = "<br>";
	public static final String WP_DESCR_LIST_ENTRY_SEP = "\n#\n";
	
    /**
     * Selects the label style: PRINT_COMPACT writes the tag name and no unit, PRINT_FULL writes
     * the readable description followed by the unit.
     */
    public enum WizePanelDescrPrint {
    	PRINT_FULL,
    	PRINT_COMPACT,
    }
    
	/**
	 * Each constant carries the tag name used in text, a unit suffix that starts with a space
	 * (empty when unitless) and a readable label. Declaration order fixes the order in which build
	 * writes entries.
	 */
	public enum WizePanelDescrTags {
		WPF_SERIAL_NO						("id", "", "Serial number"), 
		WPF_FIELD_STRENGTH					("field_strength", " dBm", "Current field strength"),
		WPF_COMPLETED_TRANSACTIONS			("completed_ta", "", "Completed transactions"),
		WPF_FAILED_TRANSACTIONS				("failed_ta", "", "Failed transactions"),
		WPF_BATTERY_NO_UPDATE				("battery_power_no_update", " mV", "Lowest Battery Power at last wakeup (no display update)"),
		WPF_BATTERY_WITH_UPDATE				("battery_power_with_update", " mV", "Lowest Battery Power at last wakeup (with display update)"),
		WPF_LAST_SEEN						("last_seen", " sec", "Last seen"),
		WPF_WAKEUP_TIME						("wakeup_time", " min", "WakeUp Time"),
	    ;
	    private final String tagName;
	    private final String tagUnit;
	    private final String tagDescr;
	    WizePanelDescrTags(String name, String unit, String descr) {
	        tagName = name;
	        tagUnit = unit;
	        tagDescr = descr;
	    }
	    /**
	     * The tag name is both the map key below and the label compared by parse, so renaming it
	     * changes the text format in both directions.
	     */
	    @Override public String toString() {
	        return this.tagName;
	    }
	    /**
	     * Exact-case lookup, so fromString returns null for any unknown or differently cased name;
	     * parse does its own case-insensitive search instead.
	     */
	    private static final Map<String, WizePanelDescrTags> stringToEnum = new HashMap<String, WizePanelDescrTags>();
	    static { // Initialize map from tag name to enum constant
	        for(WizePanelDescrTags op : values()) {
	        	stringToEnum.put(op.toString(), op);
	        }
	    }
	    public static WizePanelDescrTags fromString(String symbol) {
	        return stringToEnum.get(symbol);
	    }
	}
    
	/** The serial no. */
	protected int serialNo;
	protected String type;
	protected int fieldStrength;
	protected int completedTransactions;
	protected int failedTransactions;
	protected int lastSeen;
	protected int batteryPowerPassive;
	protected int batteryPowerDuringDisplayUpdate;
	protected int wakeUpTime;
	
	// Reference to the last resource
	protected String currentResourceId;

	// Reference to the default resource
	protected String defaultResourceId;

	/**
	 * Only InitItemByCopy and setActive write this after construction; copies always start as not
	 * displayed.
	 */
	protected boolean isActive; 	// Is this item currently displayed ?
	protected Date _last_update_time = null;
	/**
	 * Starts true, so an item that has never been updated counts as successful.
	 */
	protected boolean _last_update_successful = true;

	/**
	 * descr must not be null, because parse calls split on it. A known tag whose value is not a
	 * decimal integer makes parse throw NumberFormatException out of this constructor.
	 */
	public WizePanelItemType(String descr) {
		this();
		this.parse(descr);
	}
	
	public WizePanelItemType() {
		this.isActive = false;
	}

	/**
	 * Copies every field except the display flag, which InitItemByCopy resets to false.
	 */
	public WizePanelItemType(WizePanelItemType source) {
		InitItemByCopy(source);
	}

	/**
	 * type, the resource ids and the update time keep their defaults (null), and isActive stays
	 * false.
	 */
	public WizePanelItemType(int _serialNo, int _field_strength,
			int _completedTransactions, int _failedTransactions,
			int _lastSeen, int _wakeUpTime, int _batterPowerPassive,
			int _batterPowerDuringDisplayUpdate) {
		this.serialNo = _serialNo;
		this.fieldStrength = _field_strength;
		this.completedTransactions = _completedTransactions;
		this.failedTransactions = _failedTransactions;
		this.lastSeen = _lastSeen;
		this.wakeUpTime = _wakeUpTime;
		this.batteryPowerPassive = _batterPowerPassive;
		this.batteryPowerDuringDisplayUpdate = _batterPowerDuringDisplayUpdate;
	}

	/**
	 * Reads 19 consecutive elements starting at offset, each treated as one byte, in little-endian
	 * order. Elements 0-3 give the serial, 4 the field strength, 5-6 completed, 7-8 failed, 9-12
	 * last seen, 13-14 wakeup time, 15-16 passive battery and 17-18 battery during display update.
	 */
	public WizePanelItemType(int[] descr, int offset) {

		// Field strength: a byte of 0x80 or more is first made negative, then halved and shifted
		// by 74. For example 0x40 = 64 gives 64/2-74 = -42, and 0x90 = 144 gives (144-256)/2-74 =
		// -56-74 = -130. Serial bytes 0x01,0x02,0,0 give 1 + 2*256 = 513. A top serial or
		// last-seen byte of 0x80 or more overflows into a negative int.
		this (	 	  (descr[offset+0] + (descr[offset+1] <<8) + (descr[offset+2]<<16) + (descr[offset+3]<<24)),
				 		(descr[offset+4] >= 0x80 ) ? ((descr[offset+4]-256)/2-74) : (descr[offset+4]/2-74),
				 		 descr[offset+5] + (descr[offset+6] << 8),
				 		 descr[offset+7] + (descr[offset+8] << 8),
				 		(descr[offset+9] + (descr[offset+10]<<8) + (descr[offset+11]<<16) + (descr[offset+12]<<24)),
				 		 descr[offset+13] + (descr[offset+14] << 8),
				 		 descr[offset+15] + (descr[offset+16] << 8),
				 		 descr[offset+17] + (descr[offset+18] << 8)
					);

	}

	/**
	 * Each key is read in its own try, so a missing or non-integer entry leaves only that field at
	 * 0. A null object leaves every field at its default. Wakeup time is read under the latency
	 * key, the same key getJsonUpiDescription writes it under.
	 */
	public WizePanelItemType(JSONObject descr) {

		if ( null != descr) {
	
			try {
				this.serialNo = descr.getInt(WpUpiParamsNames.RESPAR_TARGET_SERIAL.toString());
			} catch (JSONException e) {	}
			try {
				this.fieldStrength =  descr.getInt(WpUpiParamsNames.RESPAR_TARGET_FIELD.toString());
			} catch (JSONException e) {	}
			try {
				this.completedTransactions = descr.getInt(WpUpiParamsNames.RESPAR_TARGET_COMPLETED.toString());
			} catch (JSONException e) {	}
			try {
				this.failedTransactions = descr.getInt(WpUpiParamsNames.RESPAR_TARGET_FAILED.toString());
			} catch (JSONException e) {	}
			try {
				this.lastSeen = descr.getInt(WpUpiParamsNames.RESPAR_TARGET_LASTSEEN.toString());
			} catch (JSONException e) {	}
			try {
				this.wakeUpTime = descr.getInt(UpiResDescrStandardEntry.RESOURCE_TARGET_PARAMS_LATENCY.toString());
			} catch (JSONException e) {	}
			try {
				this.batteryPowerPassive = descr.getInt(WpUpiParamsNames.RESPAR_TARGET_BAT_PASSIVE.toString());
			} catch (JSONException e) {	}
			try {
				this.batteryPowerDuringDisplayUpdate = descr.getInt(WpUpiParamsNames.RESPAR_TARGET_BAT_UPDATE.toString());
			} catch (JSONException e) {	}
		}
	}

	/**
	 * source must be a WizePanelItemType, or the cast throws ClassCastException. The Date is
	 * assigned by reference, so both items share one Date object.
	 */
	public void InitItemByCopy(Object source) {
		WizePanelItemType dummy = (WizePanelItemType) source;
		this.serialNo = dummy.getSerialNo();
		this.type =  dummy.getType();
		this.fieldStrength =  dummy.getFieldStrength();
		this.completedTransactions = dummy.getCompletedTransactions();
		this.failedTransactions = dummy.getFailedTransactions();
		this.lastSeen =  dummy.getLastSeen();
		this.batteryPowerPassive =  dummy.getBatteryPowerPassive();
		this.batteryPowerDuringDisplayUpdate =  dummy.getBatteryPowerDuringDisplayUpdate();
		this.wakeUpTime =  dummy.getWakeUpTime();
		this.currentResourceId =  dummy.getCurrentResourceId();
		this.defaultResourceId =  dummy.getDefaultResourceId();
		this.isActive =  false;
		this._last_update_time =  dummy.getLastUpdate();
		this._last_update_successful =  dummy.isLastUpdateSuccessful();
	}

	/**
	 * Refreshes only the measured values. The serial number, type, resource ids, display flag and
	 * update state of this item stay as they were.
	 */
	public void copyReadOnlyAndChangeableSettings(WizePanelItemType source) {

		this.fieldStrength =  source.getFieldStrength();
		this.completedTransactions = source.getCompletedTransactions();
		this.failedTransactions = source.getFailedTransactions();
		this.lastSeen =  source.getLastSeen();
		this.batteryPowerPassive =  source.getBatteryPowerPassive();
		this.batteryPowerDuringDisplayUpdate =  source.getBatteryPowerDuringDisplayUpdate();
		this.wakeUpTime =  source.getWakeUpTime();
	}

	/**
	 * Concatenates one entry per tag in enum order. Every entry ends with sepNextEntry, so a
	 * non-empty result also ends with it.
	 */
	public String build(WizePanelDescrPrint print, String sepTagValues, String sepNextEntry) {
		
		String ret = "";
		for (WizePanelDescrTags tag : WizePanelDescrTags.values()) {
			ret += buildTag(tag, print, sepTagValues, sepNextEntry);
		}
		return ret;
	}

	/**
	 * Builds a label, sepTagValues, a space, the value, the unit in full mode only, and then
	 * sepNextEntry. For a field strength of -42 the full form is "Current field strength: -42 dBm"
	 * and the compact form is "field_strength: -42", each followed by the separator.
	 */
	private String buildTag(WizePanelDescrTags tag, WizePanelDescrPrint print, String sepTagValues, String sepNextEntry) {
		
		String ret = "";
		
		String currentTagValue = getValueByType(tag);
		
		// getValueByType always returns a decimal string, so this test always passes and every tag
		// is written, zeros included.
		if ((currentTagValue != null ) && (!currentTagValue.isEmpty())) {

			// Put the name
			ret += (print == WizePanelDescrPrint.PRINT_COMPACT) ? (tag.toString()) : (tag.tagDescr);
			// and the value
			ret += sepTagValues + " " + currentTagValue;
			// append unit for full print only
			ret += (print == WizePanelDescrPrint.PRINT_FULL) ? ((!tag.tagUnit.isEmpty()) ? tag.tagUnit : "" ) : "";
			// Append new entry separator
			ret += sepNextEntry;
		}
		return ret;
	}

	public boolean parse(String descr) {
		return parse(descr, WP_DESCR_TAG_VALUE_SEP, WP_DESCR_TAGS_SEP);
	}
	
	/**
	 * Both separators go through String.split and are therefore regular expressions. Entries
	 * without exactly one tag separator are skipped, as are entries with an unknown tag. The
	 * method returns true whatever it finds.
	 */
	public boolean parse(String descr, String sepTagValues, String sepNextEntry) {
		
		// Split into entries
		String[] entries = descr.split(sepNextEntry);
		for (String entry : entries) {
			// Split tag and value
			String[] tagAndValue = entry.split(sepTagValues);
			// split drops trailing empty strings, so "id:" yields one element and is skipped. "id:
			// " keeps a blank value, which passes this test and then fails in parseInt after the
			// trim.
			if ((tagAndValue != null) && (tagAndValue.length == 2) && (!tagAndValue[1].isEmpty())) {
				// Find tag and set value
				for (WizePanelDescrTags tag : WizePanelDescrTags.values()) {
					// Use a case insensitive compare
					if (tag.toString().equalsIgnoreCase(tagAndValue[0])) {
						// The trim removes the space that buildTag puts after the separator;
						// without it parseInt would reject " 513".
						setValueByType(tag, tagAndValue[1].trim());
					}
				}
			}
		}
		return true;
	}

	private void setValueByType(WizePanelDescrTags tag, String value) {
		
		// Parsing happens before the tag is dispatched, so every tag requires a decimal integer
		// and a bad value throws NumberFormatException to the caller.
		int number = Integer.parseInt(value);
		switch (tag) {
			case WPF_SERIAL_NO:
				this.setSerialNo(number);
				break;
			case WPF_FIELD_STRENGTH:
				this.setFieldStrength(number);
				break;
			case WPF_COMPLETED_TRANSACTIONS:
				this.setCompletedTransactions(number);
				break;
			case WPF_FAILED_TRANSACTIONS:
				this.setFailedTransactions(number);
				break;
			case WPF_BATTERY_NO_UPDATE:
				this.setBatteryPowerPassive(number);
				break;	
			case WPF_BATTERY_WITH_UPDATE:
				this.setBatteryPowerDuringDisplayUpdate(number);
				break;
			case WPF_LAST_SEEN:
				this.setLastSeen(number);
				break;
			case WPF_WAKEUP_TIME:
				this.setWakeUpTime(number);
				break;
			default:
				break;
		}
	}

	/**
	 * Maps a tag to its int field and formats it with Integer.toString. A tag without a case would
	 * produce "0".
	 */
	private String getValueByType(WizePanelDescrTags tag) {
		
		int value = 0;
		switch (tag) {
			case WPF_SERIAL_NO:
				value = this.getSerialNo();
				break;
			case WPF_FIELD_STRENGTH:
				value = this.getFieldStrength();
				break;
			case WPF_COMPLETED_TRANSACTIONS:
				value = this.getCompletedTransactions();
				break;
			case WPF_FAILED_TRANSACTIONS:
				value = this.getFailedTransactions();
				break;
			case WPF_BATTERY_NO_UPDATE:
				value = this.getBatteryPowerPassive();
				break;	
			case WPF_BATTERY_WITH_UPDATE:
				value = this.getBatteryPowerDuringDisplayUpdate();
				break;
			case WPF_LAST_SEEN:
				value = this.getLastSeen();
				break;
			case WPF_WAKEUP_TIME:
				value = this.getWakeUpTime();
				break;
			default:
				break;
		}
		return Integer.toString(value);
	}

	@Override
	public String toString() {
		// Produces the tag name joined to the serial with no separator, for example "id513", so
		// parse cannot read this form back.
		return (WizePanelDescrTags.WPF_SERIAL_NO.toString() + this.serialNo);
	}

	/**
	 * The only text form laid out the way parse(String) expects by default: compact tag names, ':'
	 * and newlines.
	 */
	public String toStringTrasportable() {
		return build(WizePanelDescrPrint.PRINT_COMPACT, WP_DESCR_TAG_VALUE_SEP, WP_DESCR_TAGS_SEP);
	}

	public String toStringPretty() {
		return build(WizePanelDescrPrint.PRINT_FULL, WP_DESCR_TAG_VALUE_SEP, WP_DESCR_TAGS_SEP);
	}

	/**
	 * Full labels with units, separated by <br> and wrapped in html tags. Each entry, including
	 * the last, ends with <br>.
	 */
	public String toStringHTML() {
		return "<html>" + build(WizePanelDescrPrint.PRINT_FULL, WP_DESCR_TAG_VALUE_SEP, WP_DESCR_TAGS_SEP_HTML) + "</html>";
	}

	/**
	 * Integer.compare avoids the overflow that subtracting two extreme serials would cause. A
	 * sorted collection using this order keeps only one item per serial number, even when equals
	 * tells two items apart.
	 */
	@Override
	public int compareTo(WizePanelItemType other) {
		return Integer.compare(this.serialNo, other.serialNo);
	}


	/**
	 * Mixes every field, including the display flag and the update state. An item held in a
	 * hash-based collection must therefore not be modified while it is stored there, for example
	 * through setActive or setLastUpdate.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ (_last_update_successful ? 1231 : 1237);
		result = prime * result
				+ ((_last_update_time == null) ? 0 : _last_update_time.hashCode());
		result = prime * result + batteryPowerDuringDisplayUpdate;
		result = prime * result + batteryPowerPassive;
		result = prime * result + completedTransactions;
		result = prime * result
				+ ((currentResourceId == null) ? 0 : currentResourceId.hashCode());
		result = prime
				* result
				+ ((defaultResourceId == null) ? 0 : defaultResourceId.hashCode());
		result = prime * result + failedTransactions;
		result = prime * result + fieldStrength;
		result = prime * result + (isActive ? 1231 : 1237);
		result = prime * result + lastSeen;
		result = prime * result + serialNo;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + wakeUpTime;
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// base instance, even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		WizePanelItemType other = (WizePanelItemType) obj;
		if (_last_update_successful != other._last_update_successful)
			return false;
		if (_last_update_time == null) {
			if (other._last_update_time != null)
				return false;
		} else if (!_last_update_time.equals(other._last_update_time))
			return false;
		if (batteryPowerDuringDisplayUpdate != other.batteryPowerDuringDisplayUpdate)
			return false;
		if (batteryPowerPassive != other.batteryPowerPassive)
			return false;
		if (completedTransactions != other.completedTransactions)
			return false;
		if (currentResourceId == null) {
			if (other.currentResourceId != null)
				return false;
		} else if (!currentResourceId.equals(other.currentResourceId))
			return false;
		if (defaultResourceId == null) {
			if (other.defaultResourceId != null)
				return false;
		} else if (!defaultResourceId.equals(other.defaultResourceId))
			return false;
		if (failedTransactions != other.failedTransactions)
			return false;
		if (fieldStrength != other.fieldStrength)
			return false;
		if (isActive != other.isActive)
			return false;
		if (lastSeen != other.lastSeen)
			return false;
		if (serialNo != other.serialNo)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (wakeUpTime != other.wakeUpTime)
			return false;
		return true;
	}

	/**
	 * Writes the eight numeric fields under the same keys the JSON constructor reads, so that
	 * constructor restores them. Type, resource ids, display flag and update state are left out.
	 * If put throws, the keys added so far stay in the returned object.
	 */
	public JSONObject getJsonUpiDescription() {
		
		JSONObject ret = new JSONObject();
		try {
			ret.put(WpUpiParamsNames.RESPAR_TARGET_SERIAL.toString(), serialNo);
			ret.put(WpUpiParamsNames.RESPAR_TARGET_FIELD.toString(), fieldStrength);
			ret.put(WpUpiParamsNames.RESPAR_TARGET_COMPLETED.toString(), completedTransactions);
			ret.put(WpUpiParamsNames.RESPAR_TARGET_FAILED.toString(), failedTransactions);
			ret.put(WpUpiParamsNames.RESPAR_TARGET_LASTSEEN.toString(), lastSeen);
			ret.put(UpiResDescrStandardEntry.RESOURCE_TARGET_PARAMS_LATENCY.toString(), wakeUpTime);
			ret.put(WpUpiParamsNames.RESPAR_TARGET_BAT_PASSIVE.toString(), batteryPowerPassive);
			ret.put(WpUpiParamsNames.RESPAR_TARGET_BAT_UPDATE.toString(), batteryPowerDuringDisplayUpdate);
		} catch (JSONException e) { ; }
		return ret;
	}
	
	/**
	 * @return the serialNo
	 */
	public int getSerialNo() {
		return serialNo;
	}

	/**
	 * @param serialNo the serialNo to set
	 */
	public void setSerialNo(int serialNo) {
		this.serialNo = serialNo;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * @param type the type information to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the fieldStrength
	 */
	public int getFieldStrength() {
		return fieldStrength;
	}

	/**
	 * @param fieldStrength the fieldStrength to set
	 */
	public void setFieldStrength(int fieldStrength) {
		this.fieldStrength = fieldStrength;
	}

	/**
	 * @return the completedTransactions
	 */
	public int getCompletedTransactions() {
		return completedTransactions;
	}

	/**
	 * @param completedTransactions the completedTransactions to set
	 */
	public void setCompletedTransactions(int completedTransactions) {
		this.completedTransactions = completedTransactions;
	}

	/**
	 * @return the failedTransactions
	 */
	public int getFailedTransactions() {
		return failedTransactions;
	}

	/**
	 * @param failedTransactions the failedTransactions to set
	 */
	public void setFailedTransactions(int failedTransactions) {
		this.failedTransactions = failedTransactions;
	}

	/**
	 * @return the lastSeen
	 */
	public int getLastSeen() {
		return lastSeen;
	}

	/**
	 * @param lastSeen the lastSeen to set
	 */
	public void setLastSeen(int lastSeen) {
		this.lastSeen = lastSeen;
	}

	/**
	 * @return the batteryPowerPassive
	 */
	public int getBatteryPowerPassive() {
		return batteryPowerPassive;
	}

	/**
	 * @param batteryPowerPassive the batteryPowerPassive to set
	 */
	public void setBatteryPowerPassive(int batteryPowerPassive) {
		this.batteryPowerPassive = batteryPowerPassive;
	}

	/**
	 * @return the batteryPowerDuringDisplayUpdate
	 */
	public int getBatteryPowerDuringDisplayUpdate() {
		return batteryPowerDuringDisplayUpdate;
	}

	/**
	 * @param batteryPowerDuringDisplayUpdate the batteryPowerDuringDisplayUpdate to set
	 */
	public void setBatteryPowerDuringDisplayUpdate(int batteryPowerDuringDisplayUpdate) {
		this.batteryPowerDuringDisplayUpdate = batteryPowerDuringDisplayUpdate;
	}
	
	/**
	 * @return the batteryLevel
	 */
	public int getBatteryLevel() {
		// Returns the passive battery reading, the same value as getBatteryPowerPassive.
		return batteryPowerPassive;
	}

	/**
	 * @return the wakeUpTime
	 */
	public int getWakeUpTime() {
		return wakeUpTime;
	}

	/**
	 * @param wakeUpTime the wakeUpTime to set
	 */
	public void setWakeUpTime(int wakeUpTime) {
		this.wakeUpTime = wakeUpTime;
	}

	/**
	 * @return the currentResourceId
	 */
	public String getCurrentResourceId() {
		return currentResourceId;
	}

	/**
	 * @param currentResourceId the currentResourceId to set
	 */
	public void setCurrentResourceId(String currentResourceId) {
		this.currentResourceId = currentResourceId;
	}

	/**
	 * @return the defaultResourceId
	 */
	public String getDefaultResourceId() {
		return defaultResourceId;
	}

	/**
	 * @param defaultResourceId the defaultResourceId to set
	 */
	public void setDefaultResourceId(String defaultResourceId) {
		this.defaultResourceId = defaultResourceId;
	}

	/**
	 * @return the isActive
	 */
	public boolean isActive() {
		return isActive;
	}

	/**
	 * @param isActive the isActive to set
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	/**
	 * Stores the caller's Date reference; later changes to that Date show up in this item and in
	 * equals and hashCode.
	 */
	public void setLastUpdate(Date last_update) {
		this._last_update_time = last_update;
	}

	public Date getLastUpdate() {
		return this._last_update_time;
	}

	public void setLastUpdateSuccessful(boolean successful) {
		this._last_update_successful = successful;
	}

	public boolean isLastUpdateSuccessful() {
		return (this._last_update_successful);
	}
	
	/**
	 * Fixed at 320 for every item, regardless of its fields.
	 */
	public int getWidth() {
		return 320;
	}

	/**
	 * Fixed at 240 for every item, regardless of its fields.
	 */
	public int getHeight() {
		return 240;
	}

}
