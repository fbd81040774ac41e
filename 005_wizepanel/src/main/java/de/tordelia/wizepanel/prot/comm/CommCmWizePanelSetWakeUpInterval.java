/*
 * Builds the "setwakeup" command, which sends a new wake-up interval to a WizePanel. The panel ID
 * and interval come from the constructor, from the setters, or from the command-line parameters
 * read by initializeCommandParams. prepareCommandHeader addresses a single packet to the panel
 * with a fixed two-byte payload, and prepareCommandParams fills it with the interval, low byte
 * first. The base class parses the response.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

public class CommCmWizePanelSetWakeUpInterval extends ACommCommand {
  
  private static final String
    WIZE_PANEL_SET_WAKE_UP_INTERVAL_COMMAND_NAME = "setwakeup",
    
    WIZE_PANEL_SET_WAKE_UP_INTERVAL_COMMAND_HELP = ""
      + "        setwakeup - Set New Wakeup Time of WizePanel\n"
      + "            --command setwakeup --ip 192.168.1.209 --port 8000 --wpid 23020 --wakeup 2\n"
      + "            Set the Wakeup Time to 2 minutes for the WizePanel with the ID 23020\n"
      + "              via the Dispatcher identified by the IP 192.168.1.209 and the port 8000.",
    
    WIZE_PANEL_SET_WAKE_UP_INTERVAL_PARAM_NAME_WPID = "wpid",
    WIZE_PANEL_SET_WAKE_UP_INTERVAL_PARAM_NAME_WAKE_UP = "wakeup"
  
  ;
  
  /**
   * Command ID 7 is written into the header. The parameter size 2 matches the two interval bytes
   * that prepareCommandParams writes.
   */
  private static final byte
    WIZE_PANEL_SET_WAKE_UP_INTERVAL_COMMAND_ID   = (byte)7,
    WIZE_PANEL_SET_WAKE_UP_INTERVAL_PARAMS_SIZE  = (byte)2
  
    ;
  
  private int
    wizePanelID;
  
  private int
    newWakeUpInterval;
  
  /**
   * Constructor <B><code>{@link CommCmWizePanelSetWakeUpInterval}</code></B>.
   * <br/>
   * Construct Instance<br/>
   */
  public CommCmWizePanelSetWakeUpInterval() {
    // Registers wpid as a string parameter and wakeup as an integer parameter;
    // initializeCommandParams reads them back under the same names.
    commandDescr = new CommCommandDescr(
      WIZE_PANEL_SET_WAKE_UP_INTERVAL_COMMAND_NAME,
      WIZE_PANEL_SET_WAKE_UP_INTERVAL_COMMAND_HELP
    ).addParam(
      WIZE_PANEL_SET_WAKE_UP_INTERVAL_PARAM_NAME_WPID,
      CommCommandParams.Types.STRING,
      WIZE_PANEL_SET_WAKE_UP_INTERVAL_PARAM_NAME_WPID,
      "ID (serial number) of WizePanel."
    ).addParam(
      WIZE_PANEL_SET_WAKE_UP_INTERVAL_PARAM_NAME_WAKE_UP,
      CommCommandParams.Types.INTEGER,
      WIZE_PANEL_SET_WAKE_UP_INTERVAL_PARAM_NAME_WAKE_UP,
      "WakeUp Time (in seconds) of the WizePanel."
    );
  }
  
  /**
   * Constructor <B><code>{@link CommCmWizePanelSetWakeUpInterval}</code></B>.
   * <br/>
   * Construct Instance with Parameters<br/>
   * WizePanel ID and the new WakeUp Interval in Seconds<br/>
   */
  public CommCmWizePanelSetWakeUpInterval(
    int wizePanelID, int newWakeUpInterval
  ) {
    this.wizePanelID = wizePanelID;
    this.newWakeUpInterval = newWakeUpInterval;
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public CommCmWizePanelSetWakeUpInterval initializeCommandParams() {
    CommCommandParams.CommCommandParamValue value = getNamedParamValue(WIZE_PANEL_SET_WAKE_UP_INTERVAL_PARAM_NAME_WPID);
    if (value != null) {
      // The ID arrives as text, so a non-numeric value throws NumberFormatException.
      wizePanelID = Integer.parseInt(value.getStringParam());
    }
    value = getNamedParamValue(WIZE_PANEL_SET_WAKE_UP_INTERVAL_PARAM_NAME_WAKE_UP);
    if (value != null) {
      // If the parameter is absent, the interval set earlier through the constructor or setter is
      // kept.
      newWakeUpInterval = value.getIntParam();
    }
    return this;
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public int getCommandParamsSize() {
    // The payload length is always 2, whatever the interval value.
    return WIZE_PANEL_SET_WAKE_UP_INTERVAL_PARAMS_SIZE;
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public void prepareCommandHeader(CommHeader commHeader) {
    // The command is sent as a single packet with sequence 1, addressed to the panel ID, and its
    // length is taken from getCommandParamsSize.
    commHeader
      .setSeqNum(1)
      .setPackCount((byte)1)
      .setCommandId(WIZE_PANEL_SET_WAKE_UP_INTERVAL_COMMAND_ID)
      .setDestAddr(wizePanelID)
      .setPackLen(getCommandParamsSize());
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public void prepareCommandParams(
    int[] commParams
    ,int offset
  ) {
    // Only the low 16 bits of the interval are sent, little-endian; 300 (0x012C) becomes 0x2C at
    // offset, then 0x01 at offset + 1.
    commParams[offset] = (byte)(newWakeUpInterval & 0xff);
    commParams[offset+1] = (byte)((newWakeUpInterval>>8) & 0xff);
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public boolean parseCommandResponse(int[] commParams) throws WizePanelExceptions  {
    // Default command parameter parsing only
    return super.parseCommandResponse(commParams);
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public String printCommandResult() {
    String commResult = super.printCommandResult() + "\n\n";
    // Adds a confirmation line after the base class result text.
    commResult += "New Wake-Up Interval Setting is transferred\n";
    return commResult;
  }

  public int getWizePanelID() {
    return wizePanelID;
  }

  public CommCmWizePanelSetWakeUpInterval setWizePanelID(int wizePanelID) {
    this.wizePanelID = wizePanelID;
    return this;
  }

  public int getNewWakeUpInterval() {
    return newWakeUpInterval;
  }

  public CommCmWizePanelSetWakeUpInterval setNewWakeUpInterval(
    int newWakeUpInterval
  ) {
    this.newWakeUpInterval = newWakeUpInterval;
    return this;
  }

  // ===========================================================================
  /**
   * Method to retrieve Command Id <B><code>{@link #WIZE_PANEL_SET_WAKE_UP_INTERVAL_COMMAND_ID}</code></B>
   * of the <B><code>{@link CommCmWizePanelSetWakeUpInterval}</code></B> Class instance.
   * @return <B>byte</B> the Command Id parameter
   */
  @Override
  public byte getCommandId() {
    // Returns the same ID 7 that prepareCommandHeader writes into the header.
    return WIZE_PANEL_SET_WAKE_UP_INTERVAL_COMMAND_ID;
  }
  
  // ===========================================================================

}
