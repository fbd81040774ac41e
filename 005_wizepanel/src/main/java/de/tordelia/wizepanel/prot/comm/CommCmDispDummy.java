package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommHeader;

/**
 * Execute getdispdummy command
 *
 */
public class CommCmDispDummy extends ACommCommand{

    /*
     * Command Identification
     */
    private static final String DISP_GET_DUMMY_COMMAND_NAME = "getdispdummy";
    private static final String DISP_GET_DUMMY_COMMAND_HELP = 
        "        " + DISP_GET_DUMMY_COMMAND_NAME + " - Intern only: Send dummy command to force switching tcp window size\n" +
        "            --command " + DISP_GET_DUMMY_COMMAND_NAME + 
            " --ip 192.168.1.209" + 
            " --port 8000" + "\n" +
        "            Send dummy command to force switching tcp window size for Dispatcher\n"+
        "              identified by the IP 192.168.1.209" + 
            " and the port 8000" +".";
    /**
     * Protocol command id. prepareCommandHeader writes it into the header, so it must match the id
     * the dispatcher expects.
     */
    private static final byte DISP_GET_DUMMY_COMMAND_ID = 24;
    
    /* Parameters that are specific to the command:
     * none ...
     */
    private static final byte DISP_GET_DUMMY_PARAMS_SIZE = 0; 
    
    /**
     * Constructor
     */
    public CommCmDispDummy() {
        // Setting the descriptor makes getCommandName and getCommandHelp return this command's
        // texts instead of the base defaults.
        this.commandDescr = new CommCommandDescr( 
            CommCmDispDummy.DISP_GET_DUMMY_COMMAND_NAME, 
            CommCmDispDummy.DISP_GET_DUMMY_COMMAND_HELP);
    }
    
    
    @Override
    public CommCmDispDummy initializeCommandParams () {
        // Do nothing ...
        return this;
    }
    
    @Override
    public int getCommandParamsSize () {
        // Zero, because this command carries no data after the header.
        return DISP_GET_DUMMY_PARAMS_SIZE;
    }

    @Override
    public byte getCommandId () {
        return DISP_GET_DUMMY_COMMAND_ID;
    }

    
    /**
     * Prepare the command header parameters
     * (see ProtocolDocument, Protocol Header section)
     * @param header Header to format for command 
     */
    @Override
    public void prepareCommandHeader (CommHeader header) {
        // A single packet (sequence 1, count 1) for destination 0. Its length is 0, since there
        // are no parameters.
        header.setSeqNum(1).setPackCount (1).
               setCommandId(CommCmDispDummy.DISP_GET_DUMMY_COMMAND_ID).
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
        // Do nothing ...
    }
    
    /**
     * Parse the command response
     * @param packet Raw data recieved from dispatcher
     * @return true if evertything ok
     * @throws WizePanelExceptions Thrown in case of a corrupted response packet
     */
    @Override
    public boolean parseCommandResponse (int packet[]) throws WizePanelExceptions {
        boolean retVal = false;
        // Check the packet object in Header
        boolean headerOk = super.parseCommandResponse(packet);
        // The base returns true or throws, so this returns true whenever it returns at all.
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
        // Only the name and a newline; this command has no result data.
        return super.printCommandResult() + "\n";
    }
    
    /**
     * Result of Command as String
     * @return result as String
     */
    @Override
    public String getCommandResultAsString() {
        String retString = "";
        return retString;
    }
    
    /**
     * Related to command - command will have a response?
     *
     * @return true if it has a response
     */
    @Override
    public boolean hasResponse () {
        // No response is expected. The response header stays null unless parseCommandResponse is
        // called anyway.
        return false;
    }
}
