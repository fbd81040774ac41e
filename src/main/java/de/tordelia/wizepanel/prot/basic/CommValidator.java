/*
 * Static parsers that turn user text for IP addresses, ports and MAC addresses into the numeric
 * forms the protocol uses.
 */
package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;

public class CommValidator {

	public static byte[] parseIP(String ip) throws WizePanelExceptions {
		byte[] ret = new byte[4];

		String[] ips = ip.split("\\.");

		if (ips.length != 4)
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_INCORRECT_IP_FORM);

		for (int i = 0; i <= 3; i++) {
			int ipi = Integer.parseInt(ips[i]);
			if (ipi < 0 || ipi > 255)
				throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_INCORRECT_IP_FORM);
			ret[3 - i] = (byte) ipi;
		}

		return ret;
	}

	public static int parsePort(String port) throws WizePanelExceptions {
		// Accepts 1 to 65535; zero and negative numbers raise INVALID_PORT_NUMBER.
		int ret = Integer.parseInt(port);
		if (ret < 1 || ret > 65535)
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_INVALID_PORT_NUMBER);
		else
			return ret;
	}
	
	public static long parseMac(String mac)
	{
		long ret = 0l;
		// Splits on any non-hex character and needs exactly six groups, else it returns 0. The
		// first group lands in the lowest byte: "01:02:03:04:05:06" gives 0x060504030201.
		String[] macs = mac.split("[^\\dabcdefABCDEF]");
		if( macs.length == 6)
		{
			for (int i = 0; i < macs.length; i++) {
				
				ret |= Long.parseLong(macs[i], 16) << (i*8);
			}
		}

		return ret;
	}

}
