/*
 * Admin command with ID 0x33 that asks the dispatcher to electrically erase one WizePanel's
 * display. The panel ID comes from the int constructor, from setWizePanelID, or from the "wpid"
 * text parameter, and it becomes the header's destination address. No payload bytes are sent.
 * getResults returns fixed text regardless of the reply.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

public class CommCmWizePanelElectricErase
  extends ACommCommand 
{
  private static final int COMMAND_ID = 0x33;
  private static final String COMMAND_NAME =
      "wp-erase-disp";
  private static final String COMMAND_DESC =
      "Force Electrical Erase of WizePanel's Display";
  private static final String COMMAND_HELP =
      "        --command wp-erase-disp --ip 192.168.1.209 --port 8000 --wpid 23020\n" +
      "            Force the Electrical Erase for the WizePanel with the ID 23020\n" +
      "              via the Dispatcher identified by the IP 192.168.1.209 and the port 8000.";

  private static final String WIZE_PANEL_ELEC_ERASE_PARAM_NAME_WPID = "wpid";

  /**
   * The payload is zero bytes, so setPackLen receives 0 and prepareCommandParams writes nothing.
   */
  private static final byte WIZE_PANEL_ELECTRIC_ERASE_PARAMS_SIZE = 0;

  private int wizePanelID = 0;

  public CommCmWizePanelElectricErase()
  {
    super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
    // The parameter is registered as STRING, so initializeCommandParams parses the text into an
    // int.
    commandDescr.addParam(WIZE_PANEL_ELEC_ERASE_PARAM_NAME_WPID, CommCommandParams.Types.STRING,
                        WIZE_PANEL_ELEC_ERASE_PARAM_NAME_WPID, "ID (serial number) of WizePanel.");
    setAdminCommand(true);
  }

  public CommCmWizePanelElectricErase(int wizePanelID)
  {
    this();
    this.wizePanelID = wizePanelID;
  }
        
  public CommCmWizePanelElectricErase initializeCommandParams()
  {
    CommCommandParams.CommCommandParamValue pv = getNamedParamValue(WIZE_PANEL_ELEC_ERASE_PARAM_NAME_WPID);

    if (pv != null) {
      // Integer.parseInt throws NumberFormatException on non-numeric text; without the parameter
      // the ID keeps its prior value, which defaults to 0.
      this.wizePanelID = Integer.parseInt(pv.getStringParam());
    }

    return this;
  }

  public int getCommandParamsSize()
  {
    return WIZE_PANEL_ELECTRIC_ERASE_PARAMS_SIZE;
  }

  public void prepareCommandHeader(CommHeader header)
  {
    // A single packet (sequence 1 of 1) addressed to the panel ID instead of address 0.
    header.setSeqNum(1).setPackCount(1).setCommandId(COMMAND_ID).setDestAddr(this.
        wizePanelID).setPackLen(getCommandParamsSize());
  }

  public void prepareCommandParams(byte[] buffer, int offset)
  {
  }

  public String getResults()
  {
    String result = "";

    // The text is fixed and does not depend on the response contents.
    result += "Electric Erase is launched\n";

    return result;
  }

  public int getWizePanelID()
  {
    return wizePanelID;
  }

  /**
   * Returns this so the call can be chained after construction.
   */
  public CommCmWizePanelElectricErase setWizePanelID(int wizePanelID)
  {
    this.wizePanelID = wizePanelID;
    return this;
  }
}
