/*
 * Holds the dispatcher settings packet as public fields and converts it both ways: from decodes a
 * received packet, getBytes encodes the current field values, and the two string methods format
 * them for display. The packet is a fixed 28-byte header followed by one 4-byte panel id per
 * registered panel. from checks that this tail matches the count given in the header. Callers may
 * edit the fields directly between decoding and encoding.
 */
package de.tordelia.wizepanel.prot.comm.types;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpIpUtils;
import de.tordelia.wizepanel.core.misc.InputByteStream;
import de.tordelia.wizepanel.core.misc.OutputByteStream;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Wrapper around the settings packet.
 */

public class SettingsType {
	/**
	 * The header holds IP 4, port 2, subnet 4, gateway 4, two flag bytes, two 4-byte timeouts and
	 * two 2-byte counts, which makes 28 bytes.
	 */
	private static final int MIN_PACKET_LEN = 28;

        public int Ip = 0;
        public int Port = 0;
        public int Subnet = 0;
        public int Gateway = 0;
        /**
         * Set from a flag byte in which only the value 1 reads as true; 0, 2 or any other value
         * gives false.
         */
        public boolean DhcpIsOn = true;
        public boolean UdpBroadcastIsOn = true;
        public long Timeout_Running_Command = 0l;
        public long Timeout_Dead_Panel = 0l;
        public int Maximum_Number_Registered_Panels = 0;
        public int Current_Number_Registered_Panels = 0;
        /**
         * Panel ids in packet order. The list is final, so from refills it rather than replacing
         * it.
         */
        public final List<Long> registered_wps = new LinkedList<>();

        public void from(byte[] packet) throws WizePanelExceptions {
                // A short packet is rejected before any field is written, so the object stays
                // unchanged.
                if (packet.length < MIN_PACKET_LEN) {
			throw new WizePanelExceptions(
					WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET);
		}

                InputByteStream ibs = new InputByteStream(packet);

                this.Ip = (int) (ibs.get32bit());
                this.Port = ibs.get16bit();
                this.Subnet = (int) ibs.get32bit();
                this.Gateway = (int) ibs.get32bit();
                this.DhcpIsOn = ibs.get8bit() == 1 ? true : false;
                this.UdpBroadcastIsOn = ibs.get8bit() == 1 ? true : false;
                this.Timeout_Running_Command = ibs.get32bit();
                this.Timeout_Dead_Panel = ibs.get32bit();
                this.Maximum_Number_Registered_Panels = ibs.get16bit();
                this.Current_Number_Registered_Panels = ibs.get16bit();
                // With a count of 3 the packet must be exactly 28 + 12 = 40 bytes. Extra or
                // missing tail bytes throw, but by then the header fields have already been
                // overwritten.
                if (ibs.bytesAvailable() != (4 * this.Current_Number_Registered_Panels)) {
			throw new WizePanelExceptions(
					WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET,
					"packet_list");
		}
		
		// Clears registered_wps before filling it from the packet.
		this.registered_wps.clear();
		for (int i = 0; i < this.Current_Number_Registered_Panels; i++) {
			this.registered_wps.add(ibs.get32bit());
		}
	}

	public byte[] getBytes() {
                // The buffer is sized from the list, not from Current_Number_Registered_Panels.
                // Both are written as they stand, so keeping them equal is up to the caller.
                OutputByteStream obs = new OutputByteStream(MIN_PACKET_LEN
                                + (4 * this.registered_wps.size()));
                obs.put32bit(this.Ip);
                obs.put16bit(this.Port);
                obs.put32bit(this.Subnet);
                obs.put32bit(this.Gateway);
                obs.put8bit((short) (this.DhcpIsOn ? 1 : 0));
                obs.put8bit((short) (this.UdpBroadcastIsOn ? 1 : 0));
                obs.put32bit(this.Timeout_Running_Command);
                obs.put32bit(this.Timeout_Dead_Panel);
                obs.put16bit(this.Maximum_Number_Registered_Panels);
                obs.put16bit(this.Current_Number_Registered_Panels);

		// Each id is written as 4 bytes, in list order, right after the 28-byte header.
		for (int i = 0; i < this.registered_wps.size(); i++) {
			obs.put32bit(this.registered_wps.get(i));
		}
		return obs.getData();
	}

	public String toString() {
		Map<Object, Object> kvmap = new LinkedHashMap<>();
		// Sorts a copy of registered_wps, so the stored order is left as it is.
		List<Long> sortedWps = new LinkedList<>(this.registered_wps);
		Collections.sort(sortedWps);
		kvmap.put("IP", WpIpUtils.ip2str(this.Ip));
		kvmap.put("Port", this.Port);
		kvmap.put("Subnet Mask", WpIpUtils.ip2str(this.Subnet));
		kvmap.put("Gateway", WpIpUtils.ip2str(this.Gateway));
		kvmap.put("DHCP", this.DhcpIsOn ? "On" : "Off");
		kvmap.put("UDP Broadcast", this.UdpBroadcastIsOn ? "On" : "Off");
		kvmap.put("Timeout (secs) of running commands",
				this.Timeout_Running_Command);
		kvmap.put("Timeout (secs) of \"dead\" panels",
				this.Timeout_Dead_Panel);
		kvmap.put("Maximum number of registered panels",
				this.Maximum_Number_Registered_Panels);
		kvmap.put(
				"Current number of registered panels",
				this.Current_Number_Registered_Panels
						+ " " + sortedWps.toString());

		return PrettyPrinter.block(kvmap);
	}
	
	/**
	 * Same fields as toString, with short keys for one-line output.
	 */
	public String toCondensedString() {
		Map<Object, Object> kvmap = new LinkedHashMap<>();

		kvmap.put("ip", WpIpUtils.ip2str(this.Ip));
		kvmap.put("port", this.Port);
		kvmap.put("subnet", WpIpUtils.ip2str(this.Subnet));
		kvmap.put("gateway", WpIpUtils.ip2str(this.Gateway));
		kvmap.put("dhcp", this.DhcpIsOn ? "On" : "Off");
		kvmap.put("udp-broadcast", this.UdpBroadcastIsOn ? "On" : "Off");
		kvmap.put("timeout-running-commands-secs",
				this.Timeout_Running_Command);
		kvmap.put("timeout-dead-panels-secs",
				this.Timeout_Dead_Panel);
		kvmap.put("max-num-reg-panels",
				this.Maximum_Number_Registered_Panels);
		// Lists the panel ids in stored order, not sorted as in toString.
		kvmap.put(
				"now-num-reg-panels",
				this.Current_Number_Registered_Panels
						+ " " + this.registered_wps.toString());

		return PrettyPrinter.condensed(kvmap);
	}
};
