package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

/**
 * Command subscribes WizePanel to Dispatcher
 */
@SuppressWarnings("unused")
public class CommCmDispSubscribeWp extends ACommCommand {
    /**
     * Command Name
     */
    private static final String DISP_SUBSCRIBE_WP_COMMAND_NAME = "subscribewp";

    /**
     * Command Help
     */
    private static final String DISP_SUBSCRIBE_WP_COMMAND_HELP =
            "        subscribewp - Subscribe the WizePanel at the Dispatcher" + "\n" +
                    "            --command subscribewp --ip 192.168.1.209 --port 8000 --wpid 23020" + "\n" +
                    "            Subscribe the WizePanel 23020 at the Dispatcher with the IP 192.168.1.209 and the port 8000" + "\n";

    /**
     * The Subscribe WizePanel Command Id
     */
    private static final byte DISP_SUBSCRIBE_WP_COMMAND_ID = 0x1D;

    /**
     * Size of the Command Params
     */
    private static final byte DISP_SUBSCRIBE_WP_PARAMS_SIZE = 0x00;

    /**
     * Param Command - WizePanel Id
     */
    private static final String DISP_SUBSCRIBE_WP_PARAM_NAME_WPID = "wpid";

    /**
     * wpid is registered as a STRING param and converted to int in initializeCommandParams.
     */
    public CommCmDispSubscribeWp()
    {
        commandDescr = new CommCommandDescr(DISP_SUBSCRIBE_WP_COMMAND_NAME,
                DISP_SUBSCRIBE_WP_COMMAND_HELP)
                .addParam(DISP_SUBSCRIBE_WP_PARAM_NAME_WPID,
                        CommCommandParams.Types.STRING,
                        DISP_SUBSCRIBE_WP_PARAM_NAME_WPID,
                        "WizePanel to Subscribe.");
    }

    /**
     * Ctor, fills the Wize Panel Id
     *
     * @param wizePanelId {@code int} Id of WizePanel to Subscribe
     */
    public CommCmDispSubscribeWp(int wizePanelId) {
        // Field initializers run before this body, so the declared default of 0 does not overwrite
        // the given id. No command description is built here.
        this.wizePanelId = wizePanelId;
    }

    @Override
    public CommCmDispSubscribeWp initializeCommandParams()
    {
        CommCommandParams.CommCommandParamValue val =
                getNamedParamValue(DISP_SUBSCRIBE_WP_PARAM_NAME_WPID);
        if(val != null)
        {
            // Integer.parseInt throws NumberFormatException on non-numeric text, and this method
            // does not catch it. Example: "23020" becomes 23020. A missing param keeps the current
            // id, which is 0 by default.
            wizePanelId = Integer.parseInt(val.getStringParam());
        }

        return this;
    }

    @Override
    public int getCommandParamsSize() {
        return DISP_SUBSCRIBE_WP_PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(final CommHeader hdr) {
        // The panel id goes into the destination address, not the payload. That is why the params
        // size is 0 and prepareCommandParams writes nothing.
        hdr.setSeqNum(0x01)
           .setPackCount(0x01)
           .setCommandId(DISP_SUBSCRIBE_WP_COMMAND_ID)
           .setDestAddr(wizePanelId)
           .setPackLen(getCommandParamsSize());
    }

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
        // Reports the id held in this object; it is not read back from the response.
        answer += "The WizePanel " + wizePanelId + " is subscribed" + "\n";
        return answer;
    }

    /**
     * The WizePanel Id to Subscribe to the Dispatcher
     */
    private int wizePanelId = 0;

    /**
     * @return The ID of the WizePanel to Subscribe to Dispatcher
     */
    public int getWizePanelId() {
        return wizePanelId;
    }

    /**
     * @param wizePanelId The ID of the WizePanel to Subscribe to Dispatcher
     * @return {@code CommCmDispSubscribeWp}
     */
    public CommCmDispSubscribeWp setWizePanelId(int wizePanelId) {
        this.wizePanelId = wizePanelId;
        return this;
    }

    /**
     * Must match the command id set in the header.
     */
    @Override
    public byte getCommandId() {
        return DISP_SUBSCRIBE_WP_COMMAND_ID;
    }
}
