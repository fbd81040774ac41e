package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommHeader;

import java.util.ArrayList;

/**
 * Execute getcmdlist command
 *
 */
public class CommCmDispGetCmdList extends ACommCommand{

    /*
     * Command Identification
     */
    private static final String DISP_GET_CMD_LIST_COMMAND_NAME = "getcmdlist";
    private static final String DISP_GET_CMD_LIST_COMMAND_HELP = 
        "        " + DISP_GET_CMD_LIST_COMMAND_NAME + " - Get Current List of Already Executed Commands\n" +
        "            --command " + DISP_GET_CMD_LIST_COMMAND_NAME + 
            " --ip 192.168.1.209" + 
            " --port 8000" + "\n" +
        "            Get Current List of Already Executed Commands of Dispatcher\n"+
        "              identified by the IP 192.168.1.209" + 
            " and the port 8000" +".";
    /**
     * Protocol command id, written into the header by prepareCommandHeader.
     */
    private static final byte DISP_GET_CMD_LIST_COMMAND_ID = 41;

    /* Parameters that are specific to the command:
     * none ...
     */
    private static final byte DISP_GET_CMD_LIST_PARAMS_SIZE = 0; 
    
    // Dispatcher Command List
    private ArrayList<CommHeader> dispCmdList = new ArrayList<CommHeader>();
    
    /**
     * Constructor
     */
    public CommCmDispGetCmdList() {
        this.commandDescr = new CommCommandDescr( 
            CommCmDispGetCmdList.DISP_GET_CMD_LIST_COMMAND_NAME, 
            CommCmDispGetCmdList.DISP_GET_CMD_LIST_COMMAND_HELP);
    }
    
    
    /**
     * The header list is not reset here. It is created once with the object, so a second parse on
     * the same instance appends to the earlier results.
     */
    @Override
    public CommCmDispGetCmdList initializeCommandParams () {
        // Do nothing ...
        return this;
    }
    
    @Override
    public int getCommandParamsSize () {
        return DISP_GET_CMD_LIST_PARAMS_SIZE;
    }

    @Override
    public byte getCommandId () {
        return DISP_GET_CMD_LIST_COMMAND_ID;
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
               setCommandId(CommCmDispGetCmdList.DISP_GET_CMD_LIST_COMMAND_ID).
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
        // Check the packet object a.k.a parse Header
        boolean headerOk = super.parseCommandResponse(packet);
        int indx = 0;
        int headerSize = CommHeader.getHeaderSize ();
        if (headerOk) {
            // The response data is a sequence of command headers
            int[] resultData = super.getResponseData (packet);
            // Data shorter than one header leaves the list unchanged, and the parse still reports
            // success.
            if (resultData.length >= headerSize) {
                int[] newHeader = new int[headerSize];

                // Each step reads one header-sized slice. With header size H and 3H data values,
                // headers are read at 0, H and 2H.
                for (int junkSize = resultData.length; indx + headerSize <= junkSize; indx += headerSize){
                    System.arraycopy( resultData, indx, newHeader, 0, headerSize );

                    CommHeader headObj = new CommHeader(newHeader);
                    this.dispCmdList.add(headObj);
                }
            }            
            retVal = true;
        }
        return retVal;
    }
    
    public ArrayList<CommHeader> getDispCmdList () {
        return this.dispCmdList;
    }
    
    /**
     * Print Result of Command
     * @return result as String
     */
    @Override
    public String printCommandResult() {
        // The command name, then one header per line.
        String retString = super.printCommandResult() + "\n";
        if (null != this.dispCmdList) {
            for (CommHeader dispCmdItem: this.dispCmdList) {
                retString += dispCmdItem.toString () + "\n";
            }
        }
        return retString;
    }
    
    /**
     * Result of Command as String
     *   - empty: No result or result not supporting this method...
     * @return result as String
     */
    public String getCommandResultAsString() {
        String retString = "";
        if (null != this.dispCmdList) {
            for (CommHeader dispCmdItem: this.dispCmdList) {
                // Headers are joined with ':', including a trailing ':' after the last one. The
                // result is empty when no headers were parsed.
                retString += dispCmdItem.toString () + ACommCommand.COMMAND_RESULT_LIST_ENTRY_SEP;
            }
        }        
        return retString;
    }
}
