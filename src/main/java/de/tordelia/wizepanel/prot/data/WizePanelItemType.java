/*
 * Models one WizePanel device: its display and its TargetParameters with radio, transaction,
 * battery and timing values. It also holds the dispatcher's field strength, two resource ids and
 * the time the last report was stored. The type lives in the Display object, and setType mirrors
 * it into params. Text output is driven by the tag enum: toMap walks the tags in declaration
 * order, getValueByType reads each value as an int, and buildTag pads and formats it. Seconds
 * since last seen and battery percentage are computed on each call.
 */
package de.tordelia.wizepanel.prot.data;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WpTimeUtils;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.upi.types.TargetParameters;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WizePanelItemType implements Comparable<WizePanelItemType> {
	private Display display;
	private TargetParameters params;
	/**
	 * Kept outside params; InitItemByCopy does not copy it.
	 */
	protected int dispatcher_field_strength;


	protected int serialNo;
	

	protected String currentResourceId;
	protected String defaultResourceId;

	/**
	 * Null means no report has been stored yet, and getLastSeen then returns -1.
	 */
	protected Date _last_update_time = null;
	
	public WizePanelItemType() {
		super();
		
		// Every item starts with a TYPE_057 display until setType replaces it.
		display = new Display(Display.Type.TYPE_057.id);
		params = new TargetParameters();
	}
	
	public WizePanelItemType(WizePanelItemType initItem) {
		this();
		
		InitItemByCopy(initItem);
	}
	
	/**
	 * Only the serial number goes into a field; the other readings go into params. Type stays
	 * TYPE_057, and resource ids and last update stay null.
	 */
	public WizePanelItemType(int serNo, int field_strength, int completed_ta,
			int failed_ta, int last_seen,
								int wakeup_time, int batt_nu, int batt) {
		
		this();
		
		this.serialNo = serNo;
		params.setField(field_strength);
		params.setGoodTransmissions(completed_ta);
		params.setBadTransmissions(failed_ta);
		params.setLastSeen(last_seen);
		params.setWakeup(wakeup_time);
		params.setBatteryPassive(batt_nu);
		params.setBatteryActive(batt);
	}

	
	/**
	 * Copies serial number, params, both resource ids, the last update time and the type. The
	 * display field strength and the Display object itself are not copied.
	 */
	public void InitItemByCopy(Object from){
		
		// Throws ClassCastException if from is not a WizePanelItemType.
		WizePanelItemType from_typed = ((WizePanelItemType)from);
		
		serialNo = from_typed.getSerialNo();
		// Copies the source's params into a new object, so later changes through either item stay
		// separate.
		params = new TargetParameters();
		params.fullCopyFrom(from_typed.params);
		
		setCurrentResourceId( from_typed.getCurrentResourceId() );
		setDefaultResourceId( from_typed.getDefaultResourceId() );
		
		// Stores the same Date reference as the source item.
		setLastUpdate(from_typed.getLastUpdate());
		
		// Runs after params is replaced, so the copied type is also written into the new params
		// object.
		setType(from_typed.getType());
	}
	
	/**
	 * Standard string delimiters for multi stings
	 */
	public static final String WP_DESCR_TAGS_SEP = "\n";
	public static final String WP_DESCR_TAG_VALUE_SEP = ":";
	
	/**
	 * Strings used to write the wizepanel parameter, e.g. through
	 * {@link WizePanelItemType#toStringTrasportable()}
	 */
	@SuppressWarnings("serial")
	public enum WizePanelDescrTags {
		/**
		 * Declaration order fixes the line order of toMap output, because values() is iterated
		 * into a LinkedHashMap.
		 */
		WPF_SERIAL_NO ("id", "", "Serial number"), 											// serialNo
		WPF_TYPE ("type", "", "Type"),														// type
		WPF_FIELD_STRENGTH ("field_strength", " dBm", "Field strength"), 					// params.field
		WPF_DISPATCHER_FIELD_STRENGTH ("dispatcher_field_strength", " dBm", "Dispatcher field strength"), 		// dispatcher_field_strength
		WPF_COMPLETED_TRANSACTIONS ("completed_ta", "", "Completed transactions"), 			// params.goodTransmissions
		WPF_FAILED_TRANSACTIONS ("failed_ta", "", "Failed transactions"), 						// params.badTransmissions
		WPF_BATTERY_NO_UPDATE ("battery_power_no_update", " mV", "Battery level on last wakeup"), 	// params.batteryPassive
		WPF_BATTERY_WITH_UPDATE ("battery_power_with_update", " mV", "Battery level on last display update"), // params.batteryActive
		WPF_LAST_SEEN ("last_seen", " sec", "Last seen"), 									// getLastSeen()
		WPF_WAKEUP_TIME ("wakeup_time", " sec", "WakeUp Time");
		
		private final String tagName;	
		private final String tagUnit ;
		private final String tagDescr;
		
		WizePanelDescrTags(String tagName, String tagUnit, String tagDescr){
			this.tagName = tagName;
			this.tagUnit = tagUnit;
			this.tagDescr = tagDescr;
		}
		
		@Override
		public String toString(){
			// Returns the short machine name, which info() uses as a key and toString() uses as a
			// prefix.
			return tagName;
		}
	}
	
	public enum WizePanelDescrPrint {
		PRINT_FULL,
		PRINT_COMPACT
	}
	
	/**
	 * Returns a map of all data that describe a wizepanel. 
	 * 
	 * the tag on the map specify the type of parameter.
	 * 
	 */
	private Map<WizePanelDescrTags, String> toMap(WizePanelDescrPrint printType, String valueSep, String tagSep){
		Map<WizePanelDescrTags, String> result = new LinkedHashMap<WizePanelItemType.WizePanelDescrTags, String>();
		
		for(WizePanelDescrTags et: WizePanelDescrTags.values()){
			String t = buildTag(et, printType, valueSep, tagSep);
			result.put(et, t);
		}
		
		return result;
	}
	
	private String buildTag(WizePanelDescrTags tag, 
			WizePanelDescrPrint printType,
			String valueSep,
			String tagSep){

		String finalTag = "";
		String value = getValueByType(tag);

		// getValueByType always returns a decimal string, so both checks pass and every tag yields
		// a line.
		if(value != null)
			if(value.isEmpty()==false){
				// Compact output uses the short tag name and full output the description. Labels
				// are then padded with dots to 38 characters, so "id" gets 36 dots and values line
				// up in one column.
				String tagDescr =  printType == WizePanelDescrPrint.PRINT_COMPACT ? tag.tagName : tag.tagDescr;
				
				// Padding
				while(tagDescr.length() < 38)
					tagDescr += ".";
				
				finalTag += tagDescr;
				finalTag += valueSep + " " + value;
				// Units are appended only in full output.
				finalTag += printType == WizePanelDescrPrint.PRINT_FULL ? (tag.tagUnit.isEmpty() == false ? tag.tagUnit : "") : "";
				finalTag += tagSep;
			}

		return finalTag;
	}
	
	private String getValueByType(WizePanelDescrTags eti){
		int value = 0;
		
		switch (eti) {
		case WPF_SERIAL_NO:
			value = getSerialNo();
			break;
		case WPF_TYPE:
			value = getType();
			break;
		case WPF_FIELD_STRENGTH:
			value = params.getField();
			break;
		case WPF_DISPATCHER_FIELD_STRENGTH:
			value = getDispatcherFieldStrength();
			break;				
		case WPF_COMPLETED_TRANSACTIONS:
			value = params.getGoodTransmissions();
			break;
		case WPF_FAILED_TRANSACTIONS:
			value = params.getBadTransmissions();
			break;
			
		case WPF_BATTERY_NO_UPDATE:
			value = params.getBatteryPassive();
			break;					
		case WPF_BATTERY_WITH_UPDATE:
			value = params.getBatteryActive();
			break;
		case WPF_LAST_SEEN:
			// Uses the derived getLastSeen value, not the raw params value, so the printed number
			// grows with time since the report.
			value = getLastSeen();
			break;
		case WPF_WAKEUP_TIME :
			value = params.getWakeup();
			break;
		default:
			break;

		}
		
		return Integer.toString(value);
	}

	
	/**
	 * Returns the basic information of the wizepanel
	 * 
	 * @return the serial number tag name followed by the serial number
	 */
	@Override
	public String toString() {
		// There is no separator, so serial 1234 gives "id1234".
		return WizePanelDescrTags.WPF_SERIAL_NO.toString() + serialNo;
	}
	
	public String info(){
		// A HashMap gives the two entries no guaranteed order.
		Map<String, Object> e = new HashMap<String, Object>();
		
		e.put(WizePanelDescrTags.WPF_SERIAL_NO.toString(), serialNo);
		e.put(WizePanelDescrTags.WPF_TYPE.toString(), getType());
		
		return PrettyPrinter.condensed( e );  
	}
	
	/**
	 * @return the compact description of the wizepanel, one
	 * padded tag name and value per line for each {@link WizePanelDescrTags}
	 */
	public String toStringTrasportable(){
		
		Map<WizePanelDescrTags, String> wpm = toMap(WizePanelDescrPrint.PRINT_COMPACT, 
														WP_DESCR_TAG_VALUE_SEP,
														WP_DESCR_TAGS_SEP);
		
		// Values are joined with an empty string; each one already ends with the newline
		// separator.
		return WpUtils.implode("", wpm.values());
	}

	/**
	 * Full variant: descriptive labels with units, in tag declaration order.
	 */
	public Map<WizePanelDescrTags, String> toMap(){
		return toMap(WizePanelDescrPrint.PRINT_FULL, 
				WP_DESCR_TAG_VALUE_SEP,
				WP_DESCR_TAGS_SEP);
	}	
	
	
	@Override
	public int compareTo(WizePanelItemType other) {
		
		// Orders by serial number only. Integer.compare cannot overflow the way subtracting two
		// ints can.
		return Integer.compare(this.serialNo, other.serialNo);
	}	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equals cover every field, including the display and the mutable last update
		// time.
		result = prime
				* result
				+ ((_last_update_time == null) ? 0 : _last_update_time
						.hashCode());
		result = prime
				* result
				+ ((currentResourceId == null) ? 0 : currentResourceId
						.hashCode());
		result = prime
				* result
				+ ((defaultResourceId == null) ? 0 : defaultResourceId
						.hashCode());
		result = prime * result + dispatcher_field_strength;
		result = prime * result + ((display == null) ? 0 : display.hashCode());
		result = prime * result + ((params == null) ? 0 : params.hashCode());
		result = prime * result + serialNo;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WizePanelItemType other = (WizePanelItemType) obj;
		if (_last_update_time == null) {
			if (other._last_update_time != null)
				return false;
		} else if (!_last_update_time.equals(other._last_update_time))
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
		if (dispatcher_field_strength != other.dispatcher_field_strength)
			return false;
		if (display == null) {
			if (other.display != null)
				return false;
		} else if (!display.equals(other.display))
			return false;
		if (params == null) {
			if (other.params != null)
				return false;
		} else if (!params.equals(other.params))
			return false;
		if (serialNo != other.serialNo)
			return false;
		return true;
	}

	public int getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(int serialNo) {
		this.serialNo = serialNo;
	}
	public int getType() {
		// The type id comes from the display, not from params.
		return display.getType().id;
	}

	public void setType(int type) {
		// A new Display is built only when the type changes; an unchanged type keeps the existing
		// object.
		if(display.getType().id != type)
			display = new Display(type);
		
		// Runs even when the type is unchanged, so params always carries the display's type.
		params.setType( getType() );
	}


	public int getDispatcherFieldStrength() {
		return dispatcher_field_strength;
	}
	public void setDispatcherFieldStrength(int dispatcher_field_strength) {
		this.dispatcher_field_strength = dispatcher_field_strength;
	}

	/**
	 * The dispatcher reports the number of seconds elapsed
	 * since the last dispatcher-WizePanel transaction.
	 * 
	 * The seconds elapsed since that report was
	 * registered are added to this value.
	 * 
	 * @return the seconds since the wizepanel was last seen,
	 * -1 if unknown or too large
	 */
	public int getLastSeen() {

		if(_last_update_time == null)
			return -1;
		
		long result_tmp;
		// Seconds since the report was stored plus the reported last-seen value. For example, a
		// report stored 90 s ago with a last-seen value of 30 gives 120.
		result_tmp = (new Date().getTime() - _last_update_time.getTime()) / WpTimeUtils.MILLIS_PER_SECOND;
		result_tmp += params.getLastSeen();
		
		// A value above int range yields -1, the same result as an unknown update time.
		if(result_tmp > Integer.MAX_VALUE)
			return -1;	// "N/A"
			
		return (int)result_tmp;
	}

	public String getCurrentResourceId() {
		return currentResourceId;
	}

	public void setCurrentResourceId(String currentResourceId) {
		this.currentResourceId = currentResourceId;
	}

	public String getDefaultResourceId() {
		return defaultResourceId;
	}

	public void setDefaultResourceId(String defaultResourceId) {
		this.defaultResourceId = defaultResourceId;
	}

	public void setLastUpdate(Date last_update_time) {
		this._last_update_time = last_update_time;
	}

	public Date getLastUpdate() {
		return _last_update_time;
	}

	/**
	 * Retrieve informations about the model
	 * 
	 * @return true if it has a paper display, either by display type
	 * or by a known serial number range
	 */
	public boolean isEPaper() {
		// Serial numbers from 135024325 to 135024424 count as paper displays regardless of display
		// type.
		return display.getType().hasDataCommand() ||
			(serialNo >= 135024325 && serialNo <= 135024329) ||
			(serialNo >= 135024325 && serialNo <= 135024424);
	}
	
	/**
	 * @return the display of the wizepanel
	 */
	public Display getDisplay() {
		return display;
	}

	/**
	 * Calculate the percentage of battery level for 
	 * battery type 
	 * 
	 * @return
	 * <ul>
	 * <li>0 if less than 2.0V(1.8V) for ACTIVE (PASSIVE)</li>
	 * <li>100 if greater than 2.6V(2.5V) for ACTIVE (PASSIVE)</li>
	 * <li>battperc if it is between</li>
	 * </ul>
	 */
	public int batteryPercent() {

		int minBatt = 2000;
		int maxBatt = 2600;

		// A non-zero active reading is used first. Only an active reading of 0 falls back to the
		// passive reading, with its 1800 to 2500 mV window.
		int batt = params.getBatteryActive();

		if(batt == 0){
			minBatt = 1800;
			maxBatt = 2500;

			batt = params.getBatteryPassive();
		}
		
		
		// If both readings are 0, the passive 0 falls below 1800 and the result is 0.
		if(batt < minBatt){
			return 0;
		}
		
		if(batt > maxBatt){
			return 100;
		}
		
		// Integer linear scale. For example, active 2300 mV gives 300*100/600 = 50, and passive
		// 2150 mV gives 350*100/700 = 50.
		return (batt - minBatt) * 100 / (maxBatt - minBatt);
	}

	public TargetParameters params() {
		return params;
	}
}
