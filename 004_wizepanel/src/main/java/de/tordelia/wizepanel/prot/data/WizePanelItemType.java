/*
 * Holds the state of one panel item: serial number, a TargetParameters record of radio,
 * transaction and battery readings, dispatcher field strength, resource ids, last update time, and
 * a Display whose type id serves as the item's type. toMap, buildTag and getValueByType turn these
 * values into one text line per tag, in enum order. Full form uses descriptions and units; the
 * compact form behind toStringTrasportable uses tag names and no units. setType keeps the Display
 * and params type in step, and InitItemByCopy copies another item. Ordering uses the serial
 * number, while equals and hashCode use every field.
 */
package de.tordelia.wizepanel.prot.data;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.displays.Display;
import de.tordelia.wizepanel.upi.types.TargetParameters;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WizePanelItemType implements Comparable<WizePanelItemType> {

	/**
	 * Ends each rendered tag line, so the lines can be joined with no extra separator.
	 */
	public final static String WP_DESCR_TAGS_SEP = "\n";
	/**
	 * Goes between the dot-padded tag label and its value.
	 */
	public final static String WP_DESCR_TAG_VALUE_SEP = ":";

	/**
	 * PRINT_FULL labels lines with tagDescr and appends tagUnit; PRINT_COMPACT labels them with
	 * tagName and appends no unit.
	 */
	public static enum WizePanelDescrPrint {
		PRINT_FULL, PRINT_COMPACT
	};

	/**
	 * Each constant holds a short name for compact output and toString, a unit suffix with its
	 * leading space, and a readable description; toMap walks values(), so declaration order is
	 * output order.
	 */
	public static enum WizePanelDescrTags {
		WPF_SERIAL_NO("id", "", "Serial number"), //
		WPF_TYPE("type", "", "Type"), //
		WPF_FIELD_STRENGTH("field_strength", " dBm", "Field strength"), //
		WPF_DISPATCHER_FIELD_STRENGTH("dispatcher_field_strength", " dBm",
				"Dispatcher field strength"), //
		WPF_COMPLETED_TRANSACTIONS("completed_ta", "", "Completed transactions"), //
		WPF_FAILED_TRANSACTIONS("failed_ta", "", "Failed transactions"), //
		WPF_BATTERY_NO_UPDATE("battery_power_no_update", " mV", "Battery level on last wakeup"), //
		WPF_BATTERY_WITH_UPDATE("battery_power_with_update", " mV", "Battery level on last display update"), //
		WPF_LAST_SEEN("last_seen", " sec", "Last seen"), //
		WPF_WAKEUP_TIME("wakeup_time", " sec", "WakeUp Time");

		private final String tagName;
		private final String tagUnit;
		private final String tagDescr;

		private WizePanelDescrTags(final String tagName, final String tagUnit,
				final String tagDescr) {
			this.tagName = tagName;
			this.tagUnit = tagUnit;
			this.tagDescr = tagDescr;
		}

		@Override
		public String toString() {
			return this.tagName;
		}
	}

	protected int serialNo;
	private TargetParameters params = new TargetParameters();
	protected int dispatcher_field_strength;
	protected String currentResourceId;
	protected String defaultResourceId;
	protected Date _last_update_time = null;
	/**
	 * getType reads the id from this Display, so a new item reports the TYPE_057 id until setType
	 * changes it.
	 */
	private Display display = new Display(Display.Type.TYPE_057.id);

	/**
	 * Uses a LinkedHashMap so entries keep enum order; a tag whose value text is null or empty
	 * maps to an empty string.
	 */
	private Map<WizePanelDescrTags, String> toMap(
			final WizePanelDescrPrint descrPrintType,
			final String wpDescrTagValueSep, final String wpDescrTagsSep) {
		final Map<WizePanelDescrTags, String> entries = new LinkedHashMap<WizePanelDescrTags, String>();

		for (final WizePanelDescrTags tag : WizePanelDescrTags.values()) {
			final String value = buildTag(tag, descrPrintType,
					wpDescrTagValueSep, wpDescrTagsSep);

			entries.put(tag, value);
		}

		return entries;
	}

	/**
	 * The label is padded with dots to 38 characters and is never cut. Example in compact form:
	 * "field_strength" (14 chars) gets 24 dots, giving "field_strength........................:
	 * -70\n"; full form adds " dBm" before the newline.
	 */
	private String buildTag(final WizePanelDescrTags tag,
			final WizePanelDescrPrint descrPrintType,
			final String wpDescrTagValueSep, final String wpDescrTagsSep) {
		String printable_tag_name = "";
		final String sep = wpDescrTagValueSep;
		String value = "";

		final String value_b = getValueByType(tag);

		if (value_b == null || value_b.isEmpty()) {
			return printable_tag_name;
		}

		value = value_b;

		printable_tag_name = descrPrintType == WizePanelDescrPrint.PRINT_COMPACT ? tag.tagName
				: tag.tagDescr;

		while (printable_tag_name.length() < 38) {
			printable_tag_name += ".";
		}

		printable_tag_name = printable_tag_name + sep + " " + value
				+ (descrPrintType == WizePanelDescrPrint.PRINT_FULL ? (tag.tagUnit
						.isEmpty() ? "" : tag.tagUnit) : "")
				+ wpDescrTagsSep;

		return printable_tag_name;
	}

	/**
	 * Each case reads one int and renders it in decimal; last seen can render as -1 when no update
	 * time is set.
	 */
	private String getValueByType(final WizePanelDescrTags type) {
		int value = 0;

		switch (type) {
		case WPF_SERIAL_NO:
			value = getSerialNo();
			break;
		case WPF_TYPE:
			value = getType();
			break;
		case WPF_FIELD_STRENGTH:
			value = this.params.getField();
			break;
		case WPF_DISPATCHER_FIELD_STRENGTH:
			value = getDispatcherFieldStrength();
			break;
		case WPF_COMPLETED_TRANSACTIONS:
			value = this.params.getGoodTransmissions();
			break;
		case WPF_FAILED_TRANSACTIONS:
			value = this.params.getBadTransmissions();
			break;
		case WPF_BATTERY_NO_UPDATE:
			value = this.params.getBatteryPassive();
			break;
		case WPF_BATTERY_WITH_UPDATE:
			value = this.params.getBatteryActive();
			break;
		case WPF_LAST_SEEN:
			value = getLastSeen();
			break;
		case WPF_WAKEUP_TIME:
			value = this.params.getWakeup();
			break;
		}

		return Integer.toString(value);
	}

	/**
	 * Leaves the default Display and empty params.
	 */
	public WizePanelItemType() {
	}

	/**
	 * obj_item must be a WizePanelItemType. params is copied into a new object, so changes through
	 * either item stay separate. dispatcher_field_strength is not copied.
	 */
	public void InitItemByCopy(final Object obj_item) {
		// Any other class throws ClassCastException here.
		final WizePanelItemType item = (WizePanelItemType) obj_item;

		this.serialNo = item.getSerialNo();
		this.params = new TargetParameters();
		this.params.fullCopyFrom(item.params);
		this.currentResourceId = item.getCurrentResourceId();
		this.defaultResourceId = item.getDefaultResourceId();
		this._last_update_time = item.getLastUpdate();
		// Runs last so params also receives the copied type.
		setType(item.getType());
	}

	/**
	 * negative becomes the good-transmission count and positive the bad one. lastSeen is stored as
	 * the offset that getLastSeen adds. The type is not set here, so it stays the default display
	 * type.
	 */
	public WizePanelItemType(final int serialNo, final int signal,
			final int negative, final int positive, final int lastSeen,
			final int wakeup, final int bpwr, final int bpwru) {
		this.serialNo = serialNo;
		this.params.setField(signal);
		this.params.setGoodTransmissions(negative);
		this.params.setBadTransmissions(positive);
		this.params.setLastSeen(lastSeen);
		this.params.setWakeup(wakeup);
		this.params.setBatteryPassive(bpwr);
		this.params.setBatteryActive(bpwru);
	}

	/**
	 * Field initialisers run before InitItemByCopy, so a default Display exists for setType to
	 * compare against.
	 */
	public WizePanelItemType(final WizePanelItemType item_obj) {
		InitItemByCopy(item_obj);
	}

	@Override
	public String toString() {
		// No separator is added, so serial 42 prints as "id42".
		return WizePanelDescrTags.WPF_SERIAL_NO.tagName + this.serialNo;
	}

	/**
	 * A HashMap gives no fixed order for the id and type entries.
	 */
	public String info() {
		final Map<String, Object> kvList = new HashMap<String, Object>();

		kvList.put(WizePanelDescrTags.WPF_SERIAL_NO.tagName, this.serialNo);
		kvList.put(WizePanelDescrTags.WPF_TYPE.tagName, getType());

		return PrettyPrinter.condensed(kvList);
	}

	/**
	 * Compact lines already end in "\n", so they are joined with an empty string.
	 */
	public String toStringTrasportable() {
		return WpUtils.implode("",
				toMap(WizePanelDescrPrint.PRINT_COMPACT, WP_DESCR_TAG_VALUE_SEP,
						WP_DESCR_TAGS_SEP).values());
	}

	public Map<WizePanelDescrTags, String> toMap() {
		return toMap(WizePanelDescrPrint.PRINT_FULL, WP_DESCR_TAG_VALUE_SEP,
				WP_DESCR_TAGS_SEP);
	}

	/**
	 * Two items with the same serial number compare as 0 even when equals finds that other fields
	 * differ.
	 */
	@Override
	public int compareTo(final WizePanelItemType o) {
		return Integer.compare(this.serialNo, o.serialNo);
	}

	/**
	 * Mixes the same fields that equals checks with the 31 multiplier, so equal items get equal
	 * hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((this._last_update_time == null) ? 0
						: this._last_update_time.hashCode());
		result = prime
				* result
				+ ((this.currentResourceId == null) ? 0
						: this.currentResourceId.hashCode());
		result = prime
				* result
				+ ((this.defaultResourceId == null) ? 0
						: this.defaultResourceId.hashCode());
		result = prime * result + this.dispatcher_field_strength;
		result = prime * result
				+ ((this.display == null) ? 0 : this.display.hashCode());
		result = prime * result
				+ ((this.params == null) ? 0 : this.params.hashCode());
		result = prime * result + this.serialNo;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so a subclass instance never equals a base instance.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final WizePanelItemType other = (WizePanelItemType) obj;
		if (this._last_update_time == null) {
			if (other._last_update_time != null) {
				return false;
			}
		} else if (!this._last_update_time.equals(other._last_update_time)) {
			return false;
		}
		if (this.currentResourceId == null) {
			if (other.currentResourceId != null) {
				return false;
			}
		} else if (!this.currentResourceId.equals(other.currentResourceId)) {
			return false;
		}
		if (this.defaultResourceId == null) {
			if (other.defaultResourceId != null) {
				return false;
			}
		} else if (!this.defaultResourceId.equals(other.defaultResourceId)) {
			return false;
		}
		if (this.dispatcher_field_strength != other.dispatcher_field_strength) {
			return false;
		}
		if (this.display == null) {
			if (other.display != null) {
				return false;
			}
		} else if (!this.display.equals(other.display)) {
			return false;
		}
		if (this.params == null) {
			if (other.params != null) {
				return false;
			}
		} else if (!this.params.equals(other.params)) {
			return false;
		}
		if (this.serialNo != other.serialNo) {
			return false;
		}
		return true;
	}

	public int getSerialNo() {
		return this.serialNo;
	}

	public void setSerialNo(final int serialNo) {
		this.serialNo = serialNo;
	}

	public int getType() {
		return this.display.getType().id;
	}

	/**
	 * A new Display is built only when the id changes, so setting the same type keeps the current
	 * Display object; params always receives the resulting id.
	 */
	public void setType(final int type) {
		if (this.display.getType().id != type) {
			this.display = new Display(type);
		}

		this.params.setType(getType());
	}

	public int getDispatcherFieldStrength() {
		return this.dispatcher_field_strength;
	}

	public void setDispatcherFieldStrength(final int dispatcher_field_strength) {
		this.dispatcher_field_strength = dispatcher_field_strength;
	}

	/**
	 * Seconds since the last update plus the last-seen offset in params. Example: updated 90 s ago
	 * with offset 10 gives 100. Returns -1 when no update time is set or the sum exceeds
	 * Integer.MAX_VALUE.
	 */
	public int getLastSeen() {
		if (this._last_update_time == null) {
			return -1;
		}

		final Date now = new Date();
		final long diff = (now.getTime() - this._last_update_time.getTime()) / 1000l
				+ this.params.getLastSeen();

		if (diff > Integer.MAX_VALUE) {
			return -1;
		}

		return (int) diff;
	}

	public String getCurrentResourceId() {
		return this.currentResourceId;
	}

	public void setCurrentResourceId(final String currentResourceId) {
		this.currentResourceId = currentResourceId;
	}

	public String getDefaultResourceId() {
		return this.defaultResourceId;
	}

	public void setDefaultResourceId(final String defaultResourceId) {
		this.defaultResourceId = defaultResourceId;
	}

	public void setLastUpdate(final Date time) {
		this._last_update_time = time;
	}

	public Date getLastUpdate() {
		return this._last_update_time;
	}

	/**
	 * True when the display type has a data command, or when the serial number lies between
	 * 135024325 and 135024424 inclusive.
	 */
	public boolean isEPaper() {
		return this.display.getType().hasDataCommand()
				|| (this.serialNo >= 135024325 && this.serialNo <= 135024329)
				|| (this.serialNo >= 135024325 && this.serialNo <= 135024424);
	}

	public Display getDisplay() {
		return this.display;
	}

	/**
	 * Scales linearly within [min, max] using integer division and clamps to 0..100. Example:
	 * active 2300 gives (300*100)/600 = 50; with active 0, passive 2150 gives (350*100)/700 = 50.
	 */
	public int batteryPercent() {
		int min = 2000;
		int max = 2600;
		int drain = this.params.getBatteryActive();

		// no active reading: fall back to the passive level with its own range
		if (drain == 0) {
			min = 1800;
			max = 2500;
			drain = this.params.getBatteryPassive();
		}

		if (drain < min) {
			return 0;
		}

		if (drain > max) {
			return 100;
		}

		return ((drain - min) * 100) / (max - min);
	}

	/**
	 * Returns the live params object, so changes made through it change this item.
	 */
	public TargetParameters params() {
		return this.params;
	}
}
