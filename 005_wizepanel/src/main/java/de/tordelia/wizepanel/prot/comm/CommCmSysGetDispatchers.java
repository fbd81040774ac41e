package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommPackaging;
import de.tordelia.wizepanel.prot.data.DispatcherDataList;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;

/**
 * 
 * Command of request for list of Dispatchers found by UDP listening on a port
 *
 */
public class CommCmSysGetDispatchers extends ACommCommand {

	/** Get Dispatchers command name */
	private static final String SYS_GET_DISPATCHERS_COMMAND_NAME = "getdispatchers";

	/** Get Dispatchers command help string */
	private static final String SYS_GET_DISPATCHERS_COMMAND_HELP =
		"        " + SYS_GET_DISPATCHERS_COMMAND_NAME + " - Get List of available Dispatchers\n" +
		"            --command " + SYS_GET_DISPATCHERS_COMMAND_NAME + " --port 8000\n" +
		"            Get List of available Dispatchers\n" +
		"              found by UDP listening on the port 8000.";

	/** Dispatcher parameters size */
	private static final byte SYS_GET_DISPATCHERS_PARAMS_SIZE = 0;

	/** Port that dispatchers listen on */
	private int dispPort = 0;

	/** List of available dispatchers */
	private final DispatcherDataList dispList = new DispatcherDataList();

	/**
	 * Constructor
	 * @param port - UDP port that dispatcher listen on
	 */
	public CommCmSysGetDispatchers(int port) {

		// Only the name and help text are declared; the command takes no named parameters, since
		// the port comes from the constructor.
		commandDescr = new CommCommandDescr(
				SYS_GET_DISPATCHERS_COMMAND_NAME, SYS_GET_DISPATCHERS_COMMAND_HELP);
		dispPort = port;
	}

	@Override
	public byte getCommandId() {
		// Id 0 is returned because this request is not a numbered device command.
		return 0;
	}

	@Override
	public CommCmSysGetDispatchers initializeCommandParams() {
		return this;
	}

	@Override
	public int getCommandParamsSize() {

		return  SYS_GET_DISPATCHERS_PARAMS_SIZE;
	}

	@Override
	public void prepareCommandHeader(CommHeader commHeader) {
	}

	@Override
	public void prepareCommandParams(int[] commParams, int size) {
	}

	@Override
	public boolean parseCommandResponse(int[] commResponse) throws WizePanelExceptions {

		boolean respOK = false;
		int [] resp = commResponse; 

		try {
			
			// The Get Dispatchers response can contain several Dispatcher responses

			while (
				null != resp
				&& resp.length > 0
				&& super.parseCommandResponse(resp)
			) {

				int rd[] = super.getResponseData(resp);
				// The IP comes from the header of the record just parsed; the port is the one
				// given to the constructor, the same for every entry.
				DispatcherItemType dit = parseResponseData( 
					super.getResponseHeader().getHostIP(), dispPort, rd);

				if (null != dit) {

					dispList.add(dit);
				}

				// Make a copy of the unparsed data
	
				int [] respSrc = resp; 
				// Each record takes the package overhead, the header and its own data, so the next
				// record starts right after it. For example, with overhead P, header H and 26 data
				// items, the next record starts at P + H + 26.
				int packSize = CommPackaging.getCOMM_PACKAGE_TOTAL_SIZE() + CommHeader.getHeaderSize() + rd.length;
				resp = new int[respSrc.length - packSize];
	
				System.arraycopy(respSrc, packSize, resp, 0, resp.length);

				// Set once any record has been consumed, even if that record was too short to add
				// an entry.
				respOK = true;
			}
		}
		catch (WizePanelExceptions e) {

			// Only a corrupted-packet error ends the loop quietly; entries parsed before it stay
			// in the list. Every other error is rethrown.
			if (e.getErrorCode() == WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET) {
				// The parsing can fail sometimes
			}
			else {

				throw e;
			}
		}

		return respOK;
	}

	@Override
	public String printCommandResult() {

		String res = super.printCommandResult() + "\n"; 

		if (
			null != dispList && null != dispList.getWpDataList()
			&& !dispList.isEmpty()
		) {
			// Parameters were retrieved - then print as list of Dispatchers

			res = res + dispList.toStringCR();
		}

		return res;
	}

	@Override
	public String getCommandResultAsString() {

		String res = ""; 

		if (
			null != dispList && null != dispList.getWpDataList()
			&& !dispList.isEmpty()
		) {
			// Parameters were retrieved - then print as list of Dispatchers in one line

			res = res + dispList.toStringLine();
		}

		return res;
	}

	/**
	 * Parse Dispatcher's response
	 * @param ip - address of Dispatcher
	 * @param port - port that Dispatcher listen on
	 * @param rd - data that contains data necessary for parsing
	 * @return Class that keeps the data necessary for identification of Dispatcher
	 * in the network environment
	 */
	private DispatcherItemType parseResponseData(int ip, int port, int[] rd) {

		// Mask, gateway and MAC address take the first 14 items of the data

		if (null == rd || rd.length < 14) {

			// A record with fewer than 14 data items adds no entry.
			return null;
		}

		// IP address of Dispatcher taken from header of response

		String strIP = "";		
		for (int i=3; i>=0; i--) {
	
			strIP = strIP + ((ip >> (8*i)) & 0xFF) + ".";
		}
		
		// Drops the trailing dot.
		String ipAddr = strIP.substring(0, strIP.length()-1);
		
		// Mask of Dispatcher

		String strMask = "";		
		// The mask bytes are stored in reverse, so rd[3] is printed first and rd[0] last.
		for (int i=3; i>=0; i--) {
	
			strMask = strMask + (rd[i] & 0xFF) + ".";
		}
		
		String mask = strMask.substring(0, strMask.length()-1);
		
		// Gateway of Dispatcher

		String strGate = "";		
		// The gateway also comes reversed, from rd[7] down to rd[4].
		for (int i=7; i>=4; i--) {
	
			strGate = strGate + (rd[i] & 0xFF) + ".";
		}
		
		String gate = strGate.substring(0, strGate.length()-1);
		
		// MAC address of Dispatcher

		String strMAC = "";
		// Items 8 to 13 become six two-digit lowercase hex groups. For example, 0x0A becomes "0a".
		for (int i=8; i<14; i++) {
	
			String tmp = Integer.toHexString(rd[i] & 0xFF) + ":";

			if (tmp.length() == 2) {

				// Expected format of MAC is FF:FF:FF:FF:FF:FF. It must start with "0"

				tmp = "0" + tmp;
			}

			strMAC = strMAC + tmp;
		}
		
		String mac = strMAC.substring(0, strMAC.length()-1);
		
		// Device ID

		String id = "N/A";

		// The ID needs all twelve items 14 to 25; otherwise it stays "N/A".
		if (rd.length >= 26) {
	
			String strID = "";
			for (int i = 14; i < 26; i++) {
			
				String tmp = Integer.toHexString(rd[i] & 0xFF) + ":";
	
				if (tmp.length() == 2) {
	
					// Character must start with "0"
	
					tmp = "0" + tmp;
				}
	
				strID = strID + tmp;
			}
			
			id = strID.substring(0, strID.length()-1);
		}		
		
		// Device's name

		String name = "N/A"; 

		// Every item after the ID becomes one character of the name, taken from its value as a
		// char.
		if (rd.length > 26) {
	
			name = "";
			for (int i = 26; i < rd.length; i++) {
			
				name = name + (char)rd[i];
			}
		}		
		
		return new DispatcherItemType(ipAddr, port, mask, gate, mac, id, name);
	}
	
	/**
	 * Getter for the list of dispatchers
	 * @return List of Dispatcher's parameters
	 */
	public DispatcherDataList getDispatchers() {

		return dispList;
	}
}
