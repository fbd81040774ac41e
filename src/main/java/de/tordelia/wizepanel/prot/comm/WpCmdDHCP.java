/*
 * Defines a dispatcher command with id 28 that carries no parameters. Its header announces a
 * single packet with zero payload length, and its result text is fixed because no response is
 * read.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommHeader;

/**
 * WizePanel Command - Enables DHCP of the dispatcher.
 */
public class WpCmdDHCP extends ACommCommand {

    private static final int COMMAND_ID = 28;
    private static final String COMMAND_NAME = "disp-dhcp-on";
    private static final String COMMAND_DESC = "Enables DHCP - version 2.0+";
    private static final String COMMAND_HELP = "--command disp-dhcp-on --ip 192.168.1.209 --port 8000\n";

    /**
     * Enables DHCP command constructor
     */
    public WpCmdDHCP() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
    }

    @Override
    public void prepareCommandHeader(CommHeader commHeader) {
        // Chaining the setters builds a one-packet message; since getCommandParamsSize returns 0,
        // the packet length is 0 and the message is header only.
        commHeader.setSeqNum(1).setPackCount(1).setCommandId(COMMAND_ID).setDestAddr(0).setPackLen(getCommandParamsSize());
    }

    @Override
    public int getCommandParamsSize() {
        return 0; // No command parameters
    }

    @Override
    public void prepareCommandParams(byte[] params, int offset) throws WizePanelExceptions {
        // No command parameters
        return;
    }

    @Override
    protected void parseResponse(byte[] response) throws WizePanelExceptions {
        //...no response parsing
    }

    @Override
    public String getResults() {
        // Fixed text, since parseResponse reads nothing from the reply.
        return "Transmitted to dispatcher";
    }

    @Override
    public String getCommandConfiguration() {
        // Empty because this command has no parameters to report.
        return "";
    }

    @Override
    public ACommCommand initializeCommandParams() throws WizePanelExceptions {
        return null;
    }
}
