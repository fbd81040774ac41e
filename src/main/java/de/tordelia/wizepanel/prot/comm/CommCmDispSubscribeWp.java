/*
 * Builds the command that subscribes one WizePanel at the dispatcher. The panel's id comes from
 * the string "wpid" parameter, the int constructor or the setter, and is stored as an int.
 * prepareCommandHeader puts that id in the header's destination address instead of a parameter
 * block, so the packet length is 0. getResults echoes the same stored id.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

public class CommCmDispSubscribeWp extends ACommCommand {


    /**
     * COMMAND ID
     */
    private static final int COMMAND_ID = 0x1D;

    /**
     * COMMAND NAME
     */
    private static final String COMMAND_NAME = "subscribe-wp";

    /**
     * COMMAND DESCRIPTION
     */
    private static final String COMMAND_DESC = "Subscribe the WizePanel at the Dispatcher";

    /**
     * COMMAND HELP
     */
    private static final String COMMAND_HELP = "--command subscribewp --ip 192.168.1.209 --port 8000 --wpid 23020\n"
            + "            Subscribe the WizePanel 23020 at the Dispatcher with the IP 192.168.1.209 and the port 8000\n";


    /**
     * Size of this command parameters
     */
    private static final byte DISP_SUBSCRIBE_WP_PARAMS_SIZE = 0;


    /**
     * Parameter name
     */
    private static final String DISP_SUBSCRIBE_WP_PARAM_NAME_WPID = "wpid";

    /**
     * TheWizePanel ID
     */
    private int wizePanelId = 0;


    /**
     * Constructs a CommCmDispSubscribeWp.
     */
    public CommCmDispSubscribeWp() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
        // Declared as a string and converted to an int later in initializeCommandParams.
        commandDescr.addParam(DISP_SUBSCRIBE_WP_PARAM_NAME_WPID, CommCommandParams.Types.STRING, "wpid", "WizePanel to Subscribe.");
    }

    /**
     * Constructs a CommCmDispSubscribeWp object initialized.
     *
     * @param id a WizePanelId
     */
    public CommCmDispSubscribeWp(final int id) {
        // Registers the parameter description before storing the id.
        this();
        wizePanelId = id;
    }

    @Override
    public CommCmDispSubscribeWp initializeCommandParams() {
        CommCommandParams.CommCommandParamValue p = getNamedParamValue(DISP_SUBSCRIBE_WP_PARAM_NAME_WPID);
        if (p != null) {
            // Integer.parseInt throws NumberFormatException on non-digits or on values outside the
            // int range. That exception leaves this method unchecked, and the previous id stays in
            // place.
            this.wizePanelId = Integer.parseInt(p.getStringParam());
        }
        return this;
    }


    @Override
    public int getCommandParamsSize() {
        return DISP_SUBSCRIBE_WP_PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(final CommHeader ch) {
        // Unlike the dispatcher-wide commands, which use address 0, the target panel is addressed
        // here, and the 0 default would be sent if no id were set.
        ch.setSeqNum(1)
                .setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setDestAddr(this.wizePanelId) //subscribe only 1 wp
                .setPackLen(this.getCommandParamsSize());
    }

    /**
     * The payload is empty, matching the zero size above.
     */
    @Override
    public void prepareCommandParams(final byte[] params, final int offset) {
        // nothing
    }

    @Override
    public String getResults() {
        // Shows the id as stored. With no id given it reports panel 0.
        return "" + "The WizePanel " + this.wizePanelId + " is subscribed" + "\n";
    }

    /**
     * Gets the wizePanelId which should be subscribed
     *
     * @return the wizePanelId
     */
    public int getWizePanelId() {
        return wizePanelId;
    }

    /**
     * Sets the wizePanelId
     *
     * @param wizePanelId the new wizePanelId
     * @return this command itself
     */
    public CommCmDispSubscribeWp setWizePanelId(final int wizePanelId) {
        // Returns this so calls can be chained.
        this.wizePanelId = wizePanelId;
        return this;
    }
}
