/*
 * Requests the version of a WizePanel with command ID 0x05, addressed to the panel ID read from
 * the "wpid" parameter. The command has no payload. getResults confirms transmission and appends
 * the transaction ID from the response header, not a decoded version. getCommandConfiguration
 * renders the panel ID as a condensed map through PrettyPrinter.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommCmWizePanelGetVersion
    extends ACommCommand
{
  private static final int COMMAND_ID = 0x05;
  private static final String COMMAND_NAME =
      "wp-panelversion";
  private static final String COMMAND_DESC =
      "Get WizePanel version";
  private static final String COMMAND_HELP =
      "--command wp-panelversion --ip 192.168.1.209 --port 8000 --wpid 23020";

  private static final String PARAM_NAME_WPID = "wpid";

  /**
   * Defaults to 0, and only initializeCommandParams sets it, because there is no ID constructor or
   * setter.
   */
  private int wizePanelID;

  public CommCmWizePanelGetVersion()
  {
    super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
    commandDescr.addParam(PARAM_NAME_WPID,
                          CommCommandParams.Types.STRING,
                          PARAM_NAME_WPID,
                          "ID (serial number) of WizePanel.");
  }

  public CommCmWizePanelGetVersion initializeCommandParams()
  {
    CommCommandParams.CommCommandParamValue pv = getNamedParamValue(PARAM_NAME_WPID);

    if (pv != null) {
      // Integer.parseInt throws NumberFormatException on non-numeric text such as "abc".
      this.wizePanelID = Integer.parseInt(pv.getStringParam());
    }

    return this;
  }


  public int getCommandParamsSize()
  {
    return 0;
  }


  public void prepareCommandHeader(CommHeader header)
  {
    // A single packet (sequence 1 of 1) with length 0, addressed to the panel.
    header.setSeqNum(1).setPackCount(1).setCommandId(COMMAND_ID).
        setDestAddr(this.wizePanelID).setPackLen(getCommandParamsSize());
  }


  public void prepareCommandParams(byte[] buf, int offset)
  {
  }


  public String getResults()
  {
    String result = "";

    result += "Command transmitted to the dispatcher\n";
    // getResponseHeader is used without a null check, so this should be called only after a
    // response has been received.
    result += getResponseHeader().getFormattedTransactionId() + "\n";

    return result;
  }

  public String getCommandConfiguration()
  {
    // LinkedHashMap keeps insertion order, and the only entry is "wpid" mapped to the ID.
    Map<String, Object> out = new LinkedHashMap<String, Object>();
    out.put(PARAM_NAME_WPID, this.wizePanelID);
    return PrettyPrinter.condensed(out);
  }
}
