/*
 * Describes a dispatcher found over UDP. The first constructor decodes a reply payload into
 * display strings, with the sender's address and port passed in separately, and rawBytes turns
 * those strings back into payload bytes. Subnet and gateway arrive in reversed byte order, MAC and
 * id as hex bytes, and the version as the remaining text. The id and version are read only when
 * enough bytes are left. The second constructor takes ready-made strings, which rawBytes expects
 * in the same dotted and colon-separated forms.
 */
package de.tordelia.wizepanel.prot.comm.types;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WpIpUtils;
import de.tordelia.wizepanel.core.misc.InputByteStream;
import de.tordelia.wizepanel.core.misc.OutputByteStream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * struct UDPInfo {
        ip = 0; // 4
        port = 0; // 2
        subnet = ""; // 4
        gateway = ""; // 4
        mac = ""; // 6
        id = ""; // 12
        version = ""; // rest
}
 */
public class UDPInfo {
	private String ip;
	private int port = 0;
	private String subnet = "";
	private String gateway = "";
	private String mac = "";
	private String id = "";
	private String version = "";

	public UDPInfo(int ip, int port, byte[] buf) {
                InputByteStream ibs = new InputByteStream(buf);
		this.ip = WpIpUtils.ip2str(ip);
		this.port = port;
		for (int i = 0; i < 4; i++) {
			// Each byte is prepended, so the byte order is reversed: bytes 0, 255, 255, 255 become
			// "255.255.255.0." before the trailing dot is cut.
			this.subnet = ibs.get8bit() + "." + this.subnet;
		}
		this.subnet = this.subnet.substring(0, this.subnet.length() - 1);
		for (int i = 0; i < 4; i++) {
			this.gateway = ibs.get8bit() + "." + this.gateway;
		}
		this.gateway = this.gateway.substring(0, this.gateway.length() - 1);
		for (int i = 0; i < 6; i++) {
		    // Two lowercase hex digits per byte, joined by colons, for example
		    // "00:1a:2b:3c:4d:5e".
		    this.mac += String.format("%02x", ibs.get8bit()) + ":";
		}
		this.mac = this.mac.substring(0, mac.length() - 1);
		// The id is read only when at least 12 bytes remain. Otherwise id stays empty and any
		// leftover bytes become the version.
		if (ibs.bytesAvailable() >= 12) {
			for (int i = 0; i < 12; i++) {
				String tmp = "";
				tmp = Integer.toHexString(ibs.get8bit()) + ":";
                                // A one-digit hex value plus its colon is two characters long, so
                                // it gets a leading zero; 0x7 becomes "07:".
                                if (tmp.length() == 2) {
                                        tmp = "0" + tmp;
                                }
                                this.id += tmp;
			}
                        this.id = this.id.substring(0, this.id.length() - 1);
		}
		if (ibs.bytesAvailable() > 0) {
			// Everything after the id is taken as the version text.
			this.version = ibs.getString(ibs.bytesAvailable());
		}

	}

	public UDPInfo(String ip, int port, String subnet, String gateway,
			String mac, String id, String version) {
		this.ip = ip;
		this.port = port;
		this.subnet = subnet;
		this.gateway = gateway;
		this.mac = mac;
		this.id = id;
		this.version = version;
	}

	public byte[] rawBytes() {
		OutputByteStream obs = new OutputByteStream(this.length());
                String[] subnet_array = this.subnet.split("\\.");
                if (subnet_array.length != 4) {
                        // A field that does not split into the expected number of parts ends
                        // encoding here, so the later fields are not written.
                        return obs.getData();
                }

                for (int i = 0; i < 4; i++) {
                        // Writing from the last part reverses the order again, matching how the
                        // constructor read the subnet.
                        obs.put8bit(Short.parseShort(subnet_array[3 - i]));
                }
                String[] gateway_array = this.gateway.split("\\.");
                if (gateway_array.length != 4) {
                        return obs.getData();
                }
                for (int i = 0; i < 4; i++) {
                        obs.put8bit(Short.parseShort(gateway_array[3 - i]));
                }
                String[] mac_array = this.mac.split(":");
                if (mac_array.length != 6) {
                        return obs.getData();
                }
                for (int i = 0; i < 6; i++) {
                        obs.put8bit(Short.parseShort(mac_array[i], 16));
                }
                String[] id_array = this.id.split(":");
                if (id_array.length != 12) {
                        return obs.getData();
                }
                for (int i = 0; i < 12; i++) {
                        obs.put8bit(Short.parseShort(id_array[i], 16));
                }
                obs.putString(this.version);
                return obs.getData();
	}

	public int length() {
                // 26 fixed bytes plus one per version character.
                return 4 + 2 + 4 + 4 + 6 + 6 + this.version.length();
        }

	public int ip() {
                return WpIpUtils.str2ip(this.ip);
        }
	
	public String ipAsString() {
		return this.ip;
	}

	public int port() {
                return this.port;
        }

	public String subnet() {
                return this.subnet;
        }

	public String gateway() {
                return this.gateway;
        }

	public String mac() {
                return this.mac;
        }

	public String id() {
                return this.id;
        }

	public String version() {
                return this.version;
        }
	
	public String toString() {
		Map<Object, Object> kvmap = new LinkedHashMap<>();
		kvmap.put("Address", this.ip);
                kvmap.put("Port", this.port);
                kvmap.put("Netmask", this.subnet);
                kvmap.put("MAC", this.mac);
                kvmap.put("Gateway", this.gateway);
                kvmap.put("Dispatcher ID", this.id);
                kvmap.put("Dispatcher Version", this.version);
		return PrettyPrinter.block(kvmap);
	}

};
