/*
 * Builds the command that asks a dispatcher to unsubscribe one WizePanel. The panel ID comes from
 * the int constructor, from setWizePanelId, or from the "wpid" text parameter parsed in
 * initializeCommandParams, and prepareCommandHeader writes it as the header's destination address.
 * The command has no payload, so the header announces a length of zero and prepareCommandParams
 * writes nothing. getResults only formats the stored ID and does not read any response.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

public class CommCmDispUnSubscribeWp
    extends ACommCommand
{
  private static final int COMMAND_ID = 0x1F;
  private static final String COMMAND_NAME =
      "subscribe-remove";
  private static final String COMMAND_DESC =
      "UnSubscribe the WizePanel at the Dispatcher";
  private static final String COMMAND_HELP =
      "--command subscribe-remove --ip 192.168.1.209 --port 8000 --wpid 23020\n" +
      "            UnSubscribe the WizePanel 23020 at the Dispatcher with the IP 192.168.1.209 and the port 8000\n";

  /**
   * Zero-byte payload; getCommandParamsSize returns this, so setPackLen receives 0 and nothing is
   * copied into the send buffer.
   */
  private static final byte DISP_UNSUBSCRIBE_WP_PARAMS_SIZE = 0;

  private static final String DISP_UNSUBSCRIBE_WP_PARAM_NAME_WPID = "wpid";

  private int wizePanelId = 0;

  public CommCmDispUnSubscribeWp()
  {
    super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
    // The parameter is registered as STRING, so initializeCommandParams converts the text to an
    // int itself.
    commandDescr.addParam(DISP_UNSUBSCRIBE_WP_PARAM_NAME_WPID, CommCommandParams.Types.STRING, DISP_UNSUBSCRIBE_WP_PARAM_NAME_WPID, "WizePanel to UnSubscribe."
        );
  }

  public CommCmDispUnSubscribeWp(int wpId)
  {
    this();
    this.wizePanelId = wpId;
  }

  public CommCmDispUnSubscribeWp initializeCommandParams()
  {
    CommCommandParams.CommCommandParamValue pv = getNamedParamValue(DISP_UNSUBSCRIBE_WP_PARAM_NAME_WPID);

    if (pv != null) {
      // Integer.parseInt throws NumberFormatException on text such as "abc"; without the parameter
      // the ID stays 0 or whatever the constructor or setter stored.
      this.wizePanelId = Integer.parseInt(pv.getStringParam());
    }

    return this;
  }

  public int getCommandParamsSize()
  {
    return DISP_UNSUBSCRIBE_WP_PARAMS_SIZE;
  }

  public void prepareCommandHeader(CommHeader header)
  {
    // A single packet (sequence 1 of 1) addressed to the panel ID rather than to address 0.
    header.setSeqNum(1).setPackCount(1).setCommandId(COMMAND_ID).setDestAddr(this.
        wizePanelId)
        .setPackLen(getCommandParamsSize());
  }

  public void prepareCommandParams(byte[] buffer, int offset)
  {
  }

  public String getResults()
  {
    String result = "";

    // Built from the stored ID alone, e.g. ID 23020 gives "The WizePanel 23020 is unsubscribed".
    result += "The WizePanel " + this.wizePanelId + " is unsubscribed\n";

    return result;
  }

  public int getWizePanelId()
  {
    return wizePanelId;
  }

  public CommCmDispUnSubscribeWp setWizePanelId(int wizePanelId)
  {
    this.wizePanelId = wizePanelId;
    return this;
  }

}
