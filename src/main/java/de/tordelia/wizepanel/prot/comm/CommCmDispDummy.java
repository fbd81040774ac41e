/*
 * Admin command that sends a bare header with no parameter bytes and reports that it expects no
 * reply.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.prot.basic.CommHeader;

public class CommCmDispDummy extends ACommCommand {
    /*
     * Command Messages
     */
    private static final int COMMAND_ID = 0x18;
    private static final String COMMAND_NAME = "getdispdummy";
    private static final String COMMAND_DESC = "Intern only: Send dummy command to force switching tcp window size";
    private static final String COMMAND_HELP = "--command getdispdummy --ip 192.168.1.209 --port 8000\n" +
            "            Send dummy command to force switching tcp window size for Dispatcher\n" +
            "              identified by the IP 192.168.1.209 and the port 8000.";

    /**
     * A zero-length parameter block, so buildPackets produces one header-only packet.
     */
    private static final byte DISP_GET_DUMMY_PARAMS_SIZE = 0;

    public CommCmDispDummy() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
        this.setAdminCommand(true);
    }

    @Override
    public CommCmDispDummy initializeCommandParams() {
        return this;
    }

    @Override
    public int getCommandParamsSize() {
        return DISP_GET_DUMMY_PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(CommHeader header) {
        header
                .setSeqNum(1)
                .setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setDestAddr(0)
                .setPackLen(this.getCommandParamsSize());
    }

    @Override
    public void prepareCommandParams(byte[] paramBuffer, int startOffset) {
    }

    @Override
    public String getResults() {
        // Nothing to report, since no reply is parsed.
        return "";
    }

    @Override
    public boolean hasResponse() {
        // Unlike the base default of true, this reports that the command has no reply.
        return false;
    }
}
