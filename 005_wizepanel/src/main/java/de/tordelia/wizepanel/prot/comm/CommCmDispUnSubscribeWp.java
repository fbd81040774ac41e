/*
 * Builds a dispatcher command that unsubscribes one WizePanel. The panel's integer id travels as
 * the header's destination address, and there is no payload. The id comes from the int
 * constructor, from setWizePanelId, or from the named "wpid" parameter read in
 * initializeCommandParams. prepareCommandHeader reads the shared wizePanelId field, so parameter
 * initialization must come first. Response parsing is left to the base class.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

@SuppressWarnings("unused")
public class CommCmDispUnSubscribeWp extends ACommCommand {
    /**
     * Command Name
     */
    private static final String DISP_UNSUBSCRIBE_WP_COMMAND_NAME = "unsubscribewp";

    /**
     * Command Help
     */
    private static final String DISP_UNSUBSCRIBE_WP_COMMAND_HELP =
            "        unsubscribewp - UnSubscribe the WizePanel at the Dispatcher" + "\n" +
                    "            --command unsubscribewp --ip 192.168.1.209 --port 8000 --wpid 23020" + "\n" +
                    "            UnSubscribe the WizePanel 23020 at the Dispatcher with the IP 192.168.1.209 and the port 8000" + "\n";

    /**
     * The UnSubscribe WizePanel Command Id
     */
    private static final byte DISP_UNSUBSCRIBE_WP_COMMAND_ID = 0x1F;

    /**
     * Size of the Command Params
     */
    private static final byte DISP_UNSUBSCRIBE_WP_PARAMS_SIZE = 0x00;

    /**
     * Param Command - WizePanel Id
     */
    private static final String DISP_UNSUBSCRIBE_WP_PARAM_NAME_WPID = "wpid";

    public CommCmDispUnSubscribeWp()
    {
        // Declares "wpid" as a string parameter, and initializeCommandParams converts it to an
        // integer itself.
        commandDescr = new CommCommandDescr(DISP_UNSUBSCRIBE_WP_COMMAND_NAME,
                DISP_UNSUBSCRIBE_WP_COMMAND_HELP)
                .addParam(DISP_UNSUBSCRIBE_WP_PARAM_NAME_WPID,
                        CommCommandParams.Types.STRING,
                        DISP_UNSUBSCRIBE_WP_PARAM_NAME_WPID,
                        "WizePanel to UnSubscribe.");
    }

    @SuppressWarnings("WeakerAccess")
    public CommCmDispUnSubscribeWp(int wizePanelId) {
        this.wizePanelId = wizePanelId;
    }

    @Override
    public CommCmDispUnSubscribeWp initializeCommandParams()
    {
        CommCommandParams.CommCommandParamValue val =
                getNamedParamValue(DISP_UNSUBSCRIBE_WP_PARAM_NAME_WPID);
        if(val != null)
        {
            // Integer.parseInt turns "23020" into 23020 and throws NumberFormatException for text
            // such as "abc" or an empty string. Without the parameter, the id stays 0 or keeps its
            // earlier value.
            wizePanelId = Integer.parseInt(val.getStringParam());
        }

        return this;
    }

    @Override
    public int getCommandParamsSize() {
        return DISP_UNSUBSCRIBE_WP_PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(final CommHeader hdr) {
        // For id 23020 the header carries command id 0x1F, destination address 23020 and packet
        // length 0.
        hdr.setSeqNum(0x01)
        .setPackCount(0x01)
        .setCommandId(DISP_UNSUBSCRIBE_WP_COMMAND_ID)
        .setDestAddr(wizePanelId)
        .setPackLen(getCommandParamsSize());
    }

    /**
     * Writes nothing, matching the zero parameter size.
     */
    @Override
    public void prepareCommandParams(final int[] sendBuf, int offset) {
    }

    @Override
    public boolean parseCommandResponse(int[] recvBuf) throws WizePanelExceptions {
        return super.parseCommandResponse(recvBuf);
    }

    /**
     * Prints Results of the command processing
     * @return {@code String} Human readable results
     */
    public String printCommandResult()
    {
        String answer = super.printCommandResult();
        answer += "\n" + "\n";
        // Reports the id held at print time, so a later setWizePanelId call changes the message.
        answer += "The WizePanel " + wizePanelId + " is unsubscribed" + "\n";
        return answer;
    }

    /**
     * The WizePanel Id to UnSubscribe from the Dispatcher
     */
    private int wizePanelId = 0;

    /**
     * @return The ID of the WizePanel to UnSubscribe from Dispatcher
     */
    public int getWizePanelId() {
        return wizePanelId;
    }

    /**
     * @param wizePanelId The ID of the WizePanel to UnSubscribe from Dispatcher
     * @return {@code CommCmDispUnSubscribeWp}
     */
    public CommCmDispUnSubscribeWp setWizePanelId(int wizePanelId) {
        // Returns this so calls can be chained, but it has no effect on a header already prepared.
        this.wizePanelId = wizePanelId;
        return this;
    }

    @Override
    public byte getCommandId() {
        return DISP_UNSUBSCRIBE_WP_COMMAND_ID;
    }
}
