/*
 * Builds the "erasedisp" command (id 51), which asks a WizePanel, addressed by its numeric ID, to
 * erase its display; the request carries only a header. The ID comes either from the "wpid" string
 * parameter, parsed in initializeCommandParams, or from the int constructor or the setter, and
 * prepareCommandHeader writes it as the destination address. Response checking is left to the base
 * class, and the printed result only confirms the launch.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

/**
 * 
 * Command forcing the Electrical Erase of the WizePanel's display
 *
 */
public class CommCmWizePanelElectricErase extends ACommCommand {

	/** Electric Erase command name */
	private static final String WIZE_PANEL_ELECTRIC_ERASE_COMMAND_NAME = "erasedisp";

	/** Electric Erase command help string */
	private static final String WIZE_PANEL_ELECTRIC_ERASE_COMMAND_HELP =
		"        " + WIZE_PANEL_ELECTRIC_ERASE_COMMAND_NAME + " - Force Electrical Erase of WizePanel's Display\n" +
		"            --command " + WIZE_PANEL_ELECTRIC_ERASE_COMMAND_NAME + " --ip 192.168.1.209 --port 8000 --wpid 23020\n" +
		"            Force the Electrical Erase for the WizePanel with the ID 23020\n" +
		"              via the Dispatcher identified by the IP 192.168.1.209 and the port 8000.";

	/** Electric Erase command parameter name "wpid" */
	private static final String WIZE_PANEL_ELEC_ERASE_PARAM_NAME_WPID = "wpid";

	/** Parameters of Electric Erase */

	private static final byte WIZE_PANEL_ELECTRIC_ERASE_COMMAND_ID = 51;

	/**
	 * Zero payload: the header's packet length comes from this value through getCommandParamsSize,
	 * and prepareCommandParams writes nothing.
	 */
	private static final byte WIZE_PANEL_ELECTRIC_ERASE_PARAMS_SIZE = 0;

	/** ID of the WizePanel (which is its serial number) */
	private int wizePanelID = 0;

	/** Parameterless constructor */
	public CommCmWizePanelElectricErase() {

		// Registers "wpid" as a string parameter; initializeCommandParams later looks it up under
		// this same name.
		commandDescr = new CommCommandDescr(
				WIZE_PANEL_ELECTRIC_ERASE_COMMAND_NAME, WIZE_PANEL_ELECTRIC_ERASE_COMMAND_HELP)
			.addParam(WIZE_PANEL_ELEC_ERASE_PARAM_NAME_WPID, CommCommandParams.Types.STRING,
				WIZE_PANEL_ELEC_ERASE_PARAM_NAME_WPID,
				"ID (serial number) of WizePanel.");
	}

	/** Parameter-ful constructor */
	public CommCmWizePanelElectricErase(int id) {

		// This constructor does not build commandDescr, so no "wpid" parameter is declared; the ID
		// must be given here or through setWizePanelID.
		wizePanelID = id;		
	}

	@Override
	public byte getCommandId() {

		return WIZE_PANEL_ELECTRIC_ERASE_COMMAND_ID;
	}

	@Override
	public CommCmWizePanelElectricErase initializeCommandParams() {

		CommCommandParams.CommCommandParamValue cpv = getNamedParamValue(
			WIZE_PANEL_ELEC_ERASE_PARAM_NAME_WPID);
		
		if (cpv != null) {
			
			// Integer.parseInt throws NumberFormatException for a non-numeric value; if the
			// parameter is absent, the ID that was already set is kept.
			wizePanelID = Integer.parseInt(cpv.getStringParam());
		}

		return this;
	}

	@Override
	public int getCommandParamsSize() {

		return WIZE_PANEL_ELECTRIC_ERASE_PARAMS_SIZE;
	}

	@Override
	public void prepareCommandHeader(CommHeader commHeader) {

		// A single-packet request, sequence 1 of 1, sent to the panel ID (e.g. 23020) with a
		// length of 0.
		commHeader
			.setSeqNum(1)
			.setPackCount(1)
			.setCommandId(WIZE_PANEL_ELECTRIC_ERASE_COMMAND_ID)
			.setDestAddr(wizePanelID)
			.setPackLen(getCommandParamsSize());
	}	

	@Override
	public void prepareCommandParams(int[] commParams, int size) {
	}	

	@Override
	public boolean parseCommandResponse(int[] commResponse)
		throws WizePanelExceptions {
	
		// There is no payload to extract, so the base class check alone decides success.
		return super.parseCommandResponse(commResponse);
	}

	@Override
	public String printCommandResult() {

		// The result text is fixed and does not depend on the response contents.
		String res = super.printCommandResult() + "\n\n"; 

		res = res + "Electric Erase is launched\n"; 

		return res;
	}

	/** Getter for the WizePanel ID */
	public int getWizePanelID() {
		return wizePanelID;
	}

	/** Setter for the WizePanel ID */
	public CommCmWizePanelElectricErase setWizePanelID(int wizePanelID) {
		this.wizePanelID = wizePanelID;
		// Returns this so calls can be chained, e.g. new
		// CommCmWizePanelElectricErase().setWizePanelID(23020).
		return this;
	}

}
