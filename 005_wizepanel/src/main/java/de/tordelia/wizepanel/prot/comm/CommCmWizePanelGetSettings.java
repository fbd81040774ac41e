package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;

import java.util.ArrayList;

/**
 * 
 * Command for the retrieve of parameters of the WizePanel
 *
 */
public class CommCmWizePanelGetSettings extends ACommCommand {

	/** WizePanelList command name */
	private static final String DISP_GET_WP_SETTINGS_COMMAND_NAME = "getwpparams";

	/** WizePanelList command help string */
	private static final String DISP_GET_WP_SETTINGS_COMMAND_HELP =
		"        " + DISP_GET_WP_SETTINGS_COMMAND_NAME + " - Get Parameters of WizePanels Connected to Dispatcher\n" +
		"            --command " + DISP_GET_WP_SETTINGS_COMMAND_NAME + " --ip 192.168.1.209 --port 8000\n" +
		"            Get Parameters of WizePanels Connected to Dispatcher\n" +
		"              identified by the IP 192.168.1.209 and the port 8000.";

	/** Get WizePanel Settings command */
	private static final byte WIZE_PANEL_GET_SETTINGS_COMMAND_ID = 36;

	/** Parameters size of "Get Settings" command */
	private static final byte WIZE_PANEL_GET_SETTINGS_PARAMS_SIZE = 0;

	/** Parameters Size in Response Data of "Get Settings" command */
	private static final byte WIZE_PANEL_GET_SETTINGS_RESP_DATA_BLOCK_SIZE = 19;

	/** These parameters will be sent back by the command execution */
	private ArrayList<WizePanelItemType> wizePanelList;

	/** Parameterless constructor */
	public CommCmWizePanelGetSettings() {

		// No named parameters, since the request goes to the Dispatcher itself.
		commandDescr = new CommCommandDescr(
				DISP_GET_WP_SETTINGS_COMMAND_NAME, DISP_GET_WP_SETTINGS_COMMAND_HELP);
	}

	@Override
	public byte getCommandId() {
		return WIZE_PANEL_GET_SETTINGS_COMMAND_ID;
	}

	@Override
	public CommCmWizePanelGetSettings initializeCommandParams() {
		// Must run before parseCommandResponse, which adds to this list. Each call starts the list
		// empty.
		wizePanelList = new ArrayList<WizePanelItemType>();
		return this;
	}

	@Override
	public int getCommandParamsSize() {

		return WIZE_PANEL_GET_SETTINGS_PARAMS_SIZE;
	}

	@Override
	public void prepareCommandHeader(CommHeader commHeader) {

		// A single-packet request with no payload, addressed to 0 so that the Dispatcher answers
		// for all of its panels.
		commHeader
			.setSeqNum(1)
			.setPackCount(1)
			.setCommandId(WIZE_PANEL_GET_SETTINGS_COMMAND_ID)
			.setDestAddr(0)	// The addr of Dispatcher itself must be here
			.setPackLen(getCommandParamsSize());
	}	

	@Override
	public void prepareCommandParams(int[] commParams, int size) {
	}	

	@Override
	public boolean parseCommandResponse(int[] commResponse)
		throws WizePanelExceptions {
	
		boolean respOK = false;

		if (super.parseCommandResponse( commResponse)) {

			int rd[] = super.getResponseData(commResponse);

			// Data shorter than one 19-item block yields no panels, but the response still counts
			// as OK.
			if (rd.length >= WIZE_PANEL_GET_SETTINGS_RESP_DATA_BLOCK_SIZE) {
		
				// Response can contain setting of several WizePanels connected to Dispatcher
				
				for (int i=0; i < rd.length; i+=WIZE_PANEL_GET_SETTINGS_RESP_DATA_BLOCK_SIZE) {

					// One panel per 19-item block, read from offset i. For example, 38 items give
					// panels at offsets 0 and 19.
					WizePanelItemType wpt = new WizePanelItemType(rd, i);

					wizePanelList.add(wpt);
				}			
			}

			// True whenever the base parser accepts the response, even when no panels were found.
			respOK = true;
		}

		return respOK;
	}

	/** Get parameters of the WizePanels contained in response */
	public ArrayList<WizePanelItemType> getWizePanelList() {
		return wizePanelList;
	}

	@Override
	public String printCommandResult() {

		String res = super.printCommandResult() + "\n"; 
		
		// Null only if initializeCommandParams has not run.
		if (null != wizePanelList) {

			for (WizePanelItemType wpt : wizePanelList) {

				res = res + wpt.toStringPretty() + "\n";
			}

			res = res + "\n";
		}

		return res;
	}

	@Override
	public String getCommandResultAsString() {

		String res = ""; 
		
		if (null != wizePanelList) {

			for (WizePanelItemType wpt : wizePanelList) {

				// Each panel is followed by a line holding "#" as a separator, and the whole
				// result ends with an empty line.
				res = res + wpt.toStringTrasportable() + "\n" + "#" + "\n";
			}

			res = res + "\n";
		}

		return res;
	}
}
