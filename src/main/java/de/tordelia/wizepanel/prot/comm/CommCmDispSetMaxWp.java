/*
 * Builds an admin command that sets the maximum number of WizePanels on the dispatcher. The limit
 * comes from the "wp" parameter or the constructor and is sent as a two-byte parameter block. The
 * header carries no action code, and the command ID alone identifies the request.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.misc.OutputByteStream;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

public class CommCmDispSetMaxWp extends ACommCommand {

    /**
     * Command ID
     */
    private static final int COMMAND_ID = 0x3F;

    /**
     * Command Name
     */
    private static final String COMMAND_NAME = "disp-maxwp";

    /**
     * Command Description
     */
    private static final String COMMAND_DESC = "Sets maximum number of WizePanels";

    /**
     * Command help
     */
    private static final String COMMAND_HELP
            = "--command setmaxwp --ip 192.168.1.209 --port 8000 --wp 10\n"
            + "\n"
            + "\n"
            + "--wp [0..255]";

    /**
     * Name of the parameter that supplies the limit.
     */
    private static final String PARAM_WP = "wp";

    /**
     * The default of 0 is sent if no value is parsed or passed.
     */
    private int max_wp = 0;

    /**
     * Creates a new setmaxwp command
     */
    public CommCmDispSetMaxWp() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
        commandDescr.addParam(PARAM_WP, CommCommandParams.Types.INTEGER, "wp", "[0..255]");
        // Flags the command as administrative on the base class.
        setAdminCommand(true);
    }

    /**
     * Creates a new setmaxwp command
     *
     * @param max_wp 0..255
     */
    public CommCmDispSetMaxWp(int max_wp) {
        this();
        this.max_wp = max_wp;
    }

    @Override
    public CommCmDispSetMaxWp initializeCommandParams() {
        CommCommandParams.CommCommandParamValue p = getNamedParamValue(PARAM_WP);
        if (p != null) {
            // Takes the integer with no range check against the help text's 0..255.
            this.max_wp = p.getIntParam();
        }
        return this;
    }


    @Override
    public int getCommandParamsSize() {
        // Must match the two bytes written by put16bit in prepareCommandParams, because the
        // header's packet length is taken from here.
        return 2;
    }

    @Override
    public void prepareCommandHeader(final CommHeader ch) {
        ch.setSeqNum(1)
                .setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setDestAddr(0)
                .setPackLen(getCommandParamsSize());
    }

    @Override
    public void prepareCommandParams(final byte[] params, final int offset) throws WizePanelExceptions {
        // Encodes the limit into a separate two-byte buffer. OutputByteStream's 16-bit method sets
        // the byte order.
        final OutputByteStream opb = new OutputByteStream(2);
        opb.put16bit(this.max_wp);

        // Copies byte by byte into params starting at offset. The caller's array needs room up to
        // offset + 2.
        for (int i = 0; i < opb.length(); i++) {
            params[offset + i] = opb.getData()[i];
        }
    }

    @Override
    public String getResults() {
        return "" + "Settings are updated" + "\n";
    }

}
