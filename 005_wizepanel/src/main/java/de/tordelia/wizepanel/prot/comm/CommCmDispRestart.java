package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommHeader;

/**
 * Execute restart disp command
 */
public class CommCmDispRestart extends ACommCommand{

    /**
     * Default dispatcher firmware version
     */
    public static final String WP_DEFAULT_DISPATCHER_FIRMWARE_VER="1.07";
    
    /*
     * Command Identification
     */
    private static final String DISP_RESTART_COMMAND_NAME = "restartdisp";
    private static final String DISP_RESTART_COMMAND_HELP = 
        "        " + DISP_RESTART_COMMAND_NAME + " - Restart Dispatcher\n" +
        "            --command " + DISP_RESTART_COMMAND_NAME + 
            " --ip 192.168.1.209" + 
            " --port 8000" + "\n" +
        "            Restart Dispatcher\n"+
        "              identified by the IP 192.168.1.209" + 
            " and the port 8000" +".";
    /**
     * Protocol command id, written into the header by prepareCommandHeader.
     */
    private static final byte DISP_RESTART_COMMAND_ID = 44;

    /* Parameters that are specific to the command:
     * none ...
     */
    private static final byte DISP_RESTART_PARAMS_SIZE = 0; 

    /**
     * Constructor
     */
    public CommCmDispRestart() {
        this.commandDescr = new CommCommandDescr( 
            CommCmDispRestart.DISP_RESTART_COMMAND_NAME, 
            CommCmDispRestart.DISP_RESTART_COMMAND_HELP);
    }
    
    
    @Override
    public CommCmDispRestart initializeCommandParams () {
        // Nothing to set ...
        return this;
    }
    
    @Override
    public int getCommandParamsSize () {
        return DISP_RESTART_PARAMS_SIZE;
    }

    @Override
    public byte getCommandId () {
        return DISP_RESTART_COMMAND_ID;
    }

    
    /**
     * Prepare the command header parameters
     * (see ProtocolDocument, Protocol Header section)
     * @param header Header to format for command 
     */
    @Override
    public void prepareCommandHeader (CommHeader header) {
        // One packet for destination 0 with zero data length, as the request has no parameters.
        header.setSeqNum(1).setPackCount (1).
               setCommandId(CommCmDispRestart.DISP_RESTART_COMMAND_ID).
               setDestAddr(0).setPackLen(getCommandParamsSize());
    }
    
    
    /**
     * Prepare the command parameters for the command parameters
     * (see ProtocolDocument, Data Packet Format section)
     * @param packet Packet that is to be filled with the command parameters 
     * @param offset feed from over the header...
     */
    @Override
    public void prepareCommandParams (int packet[], int offset) {
        // Nothing to do here ...
    }
    
    /**
     * Parse the command response
     * @param packet Raw data recieved from dispatcher
     * @return true if evertything ok
     * @throws WizePanelExceptions Thrown in case of a corrupted response packet
     */
    @Override
    public boolean parseCommandResponse (int packet[]) throws WizePanelExceptions {
        // hasResponse is not overridden, so a response is expected. Only its header is checked
        // here.
        boolean retVal = false;
        // Check the packet object a.k.a parse Header
        boolean headerOk = super.parseCommandResponse(packet);
        // The base returns true or throws, so this is true whenever parsing returns.
        if (headerOk) {
            retVal = true;
        }
        return retVal;
    }
    
    /**
     * Print Result of Command
     * @return result as String
     */
    @Override
    public String printCommandResult() {
        // The message only states that the command was sent. No result data is parsed.
        String retString = super.printCommandResult() + "\n\n"; 
        retString += "Restart Command is sent to Dispatcher" + "\n";
        return retString;
    }
    
    /**
     * Result of Command as String
     *   - empty: No result or result not supporting this method...
     * @return result as String
     */
    public String getCommandResultAsString() {
        // Always empty, since a restart returns no result data.
        String retString = "";
        return retString;
    }
}
