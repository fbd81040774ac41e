/*
 * Holds the dispatcher's resource and uptime statistics as public fields. from decodes them from a
 * fixed 25-byte packet and getBytes encodes them back in the same field order. Two formatters
 * render the values, one as a labelled block and one condensed with the field names as keys.
 */
package de.tordelia.wizepanel.prot.comm.types;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.misc.InputByteStream;
import de.tordelia.wizepanel.core.misc.OutputByteStream;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatsEntry {
	/**
	 * Two 4-byte memory figures, six 2-byte counters, a 4-byte uptime and a 1-byte error value
	 * give 4+4+12+4+1 = 25.
	 */
	private static final int LEN = 25;

	public long max_data_memory = 0;
	public long free_data_memory = 0;
	public int max_number_commands = 0;
	public int free_number_commands = 0;
	public int max_number_targets = 0;
	public int free_number_targets = 0;
	public int max_number_target_data = 0;
	public int free_number_target_data = 0;
	public long uptime_secs = 0;
	/**
	 * Kept as read, but both string forms show only whether it is zero ("No") or not ("YES").
	 */
	public int runtime_errors = 0;

	public String toString() {
		// LinkedHashMap keeps insertion order, so PrettyPrinter prints the labels in the order
		// they are put here.
		Map<Object, Object> kvmap = new LinkedHashMap<>();
		kvmap.put("Data memory", this.max_data_memory);
		kvmap.put("Free data memory", this.free_data_memory);
		kvmap.put("Max. number of command", this.max_number_commands);
		kvmap.put("Free number of commands", this.free_number_commands);
		kvmap.put("Max. number of WizePanels", this.max_number_targets);
		kvmap.put("Free number of WizePanels", this.free_number_targets);
		kvmap.put("Max. number of WizePanel data", this.max_number_target_data);
		kvmap.put("Free number of WizePanel data", this.free_number_target_data);
		kvmap.put("Up time (secs)", this.uptime_secs);
		kvmap.put("Run-time errors exist", (this.runtime_errors == 0) ? "No"
                                : "YES");

		return PrettyPrinter.block(kvmap);
	}
	
	public String toCondensedString() {
		Map<Object, Object> kvmap = new LinkedHashMap<>();
		kvmap.put("max_data_memory", this.max_data_memory);
		kvmap.put("free_data_memory", this.free_data_memory);
		kvmap.put("max_number_commands", this.max_number_commands);
		kvmap.put("free_number_commands", this.free_number_commands);
		kvmap.put("max_number_targets", this.max_number_targets);
		kvmap.put("free_number_targets", this.free_number_targets);
		kvmap.put("max_number_target_data", this.max_number_target_data);
		kvmap.put("free_number_target_data", this.free_number_target_data);
		kvmap.put("uptime_secs", this.uptime_secs);
		kvmap.put("runtime_errors", (this.runtime_errors == 0) ? "No"
                                : "YES");

		return PrettyPrinter.condensed(kvmap);
	}

	public void from(byte[] packet) throws WizePanelExceptions {
		// Only the exact length is accepted. Any other length throws before a field changes.
		if (packet.length != LEN) {
			throw new WizePanelExceptions(
					WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET);
		}

                InputByteStream ibs = new InputByteStream(packet);
		// The order and widths here must match getBytes, which writes the same fields in the same
		// sequence.
		this.max_data_memory = ibs.get32bit();
		this.free_data_memory = ibs.get32bit();
                this.max_number_commands = ibs.get16bit();
                this.free_number_commands = ibs.get16bit();
                this.max_number_targets = ibs.get16bit();
                this.free_number_targets = ibs.get16bit();
                this.max_number_target_data = ibs.get16bit();
                this.free_number_target_data = ibs.get16bit();
                this.uptime_secs = ibs.get32bit();
                this.runtime_errors = ibs.get8bit();
	}

	/**
	 * The error value is written back as its stored byte, not as the Yes/No shown by the
	 * formatters.
	 */
	public byte[] getBytes() {
		OutputByteStream obs = new OutputByteStream(StatsEntry.LEN);
		obs.put32bit(this.max_data_memory);
		obs.put32bit(this.free_data_memory);
                obs.put16bit(this.max_number_commands);
                obs.put16bit(this.free_number_commands);
                obs.put16bit(this.max_number_targets);
                obs.put16bit(this.free_number_targets);
                obs.put16bit(this.max_number_target_data);
                obs.put16bit(this.free_number_target_data);
                obs.put32bit(this.uptime_secs);
                obs.put8bit((short) this.runtime_errors);
                return obs.getData();
	}
};
