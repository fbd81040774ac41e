/*
 * Sends the parameterless command 0x1c to the dispatcher. The header announces a zero-length
 * payload, nothing is written as parameters, the reply is ignored, and the results are a fixed
 * confirmation text.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommHeader;

public class WpCmdDHCP extends ACommCommand {
    final static private int    COMMAND_ID   = 0x1c;
    final static private String COMMAND_NAME = "disp-dhcp-on";
    final static private String COMMAND_DESC = "Enables DHCP - version 2.0+";
    final static private String COMMAND_HELP = "--command " + COMMAND_NAME + " --ip 192.168.1.209 --port 8000\n";

    public WpCmdDHCP () {
        super (COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
    }
    
    @Override
    public ACommCommand initializeCommandParams () throws WizePanelExceptions {
        return null;
    }

    @Override
    public void prepareCommandHeader (CommHeader header) {
        // No action code is set, and the pack length comes from getCommandParamsSize, which is
        // always 0.
        header.setSeqNum (1).setPackCount (1).setCommandId (COMMAND_ID).setDestAddr (0).setPackLen (getCommandParamsSize ());        
    }

    @Override
    public int getCommandParamsSize () {
        return 0;
    }
    
    @Override
    public void prepareCommandParams (byte[] data_bytes, int offset) throws WizePanelExceptions {
        return;
    }

    @Override
    protected void parseResponse (byte[] data_bytes) throws WizePanelExceptions {
        // The reply bytes are discarded, so getResults cannot report anything the dispatcher sent
        // back.
        return;
    }

    @Override
    public String getResults () {
        return "Transmitted to dispatcher";
    }
    
    @Override
    public String getCommandConfiguration () {
        return "";
    }

}
