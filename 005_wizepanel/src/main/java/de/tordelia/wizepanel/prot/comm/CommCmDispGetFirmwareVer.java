package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommHeader;

/**
 * Execute getdispver command
 *
 */
public class CommCmDispGetFirmwareVer extends ACommCommand{

    /**
     * Default dispatcher firmware version
     */
    public static final String WP_DEFAULT_DISPATCHER_FIRMWARE_VER="1.07";
    
    /*
     * Command Identification
     */
    private static final String DISP_GET_FIRMWARE_VER_COMMAND_NAME = "getdispver";
    private static final String DISP_GET_FIRMWARE_VER_COMMAND_HELP = 
        "        " + DISP_GET_FIRMWARE_VER_COMMAND_NAME + " - Get Version of Dispatcher Firmware\n" +
        "            --command " + DISP_GET_FIRMWARE_VER_COMMAND_NAME + 
            " --ip 192.168.1.209" + 
            " --port 8000" + "\n" +
        "            Get Firmware Version of Dispatcher\n"+
        "              identified by the IP 192.168.1.209" + 
            " and the port 8000" +".";
    /**
     * Protocol command id, written into the header by prepareCommandHeader.
     */
    private static final byte DISP_GET_FIRMWARE_VER_COMMAND_ID = 39;

    /* Parameters that are specific to the command:
     * none ...
     */
    private static final byte DISP_GET_FIRMWARE_VER_PARAMS_SIZE = 0; 

    /**
     * Dispatcher firmware version
     */
    private String dispFirmwareVer="";
    
    /**
     * Constructor
     */
    public CommCmDispGetFirmwareVer() {
        this.commandDescr = new CommCommandDescr( 
            CommCmDispGetFirmwareVer.DISP_GET_FIRMWARE_VER_COMMAND_NAME, 
            CommCmDispGetFirmwareVer.DISP_GET_FIRMWARE_VER_COMMAND_HELP);
    }
    
    
    /**
     * Clears the version before a new request. Parsing appends to it, so without this reset a
     * second parse on the same object would join two versions.
     */
    @Override
    public CommCmDispGetFirmwareVer initializeCommandParams () {
        // Set data fields...
        this.dispFirmwareVer = "";
        return this;
    }
    
    @Override
    public int getCommandParamsSize () {
        return DISP_GET_FIRMWARE_VER_PARAMS_SIZE;
    }

    @Override
    public byte getCommandId () {
        return DISP_GET_FIRMWARE_VER_COMMAND_ID;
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
               setCommandId(CommCmDispGetFirmwareVer.DISP_GET_FIRMWARE_VER_COMMAND_ID).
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
        boolean retVal = false;
        // Check the packet object a.k.a parse Header
        boolean headerOk = super.parseCommandResponse(packet);
        if (headerOk) {
            // The response data holds the version string, one char per value
            int packetData[] = super.getResponseData (packet);
            // Each data value becomes one char by its numeric code. For example, 49, 46, 48 give
            // "1.0".
            for (int i = 0; i < packetData.length; i++) {
              this.dispFirmwareVer += (char) packetData [i];
            }
            retVal = true;
        }
        return retVal;
    }
    
    public String getDispFirmwareVer () {
        return dispFirmwareVer;
    }
    
    /**
     * Print Result of Command
     * @return result as String
     */
    @Override
    public String printCommandResult() {
        String retString = super.printCommandResult() + "\n"; 
        // The version line is left out while no version has been parsed.
        if (!this.dispFirmwareVer.isEmpty()) {
            retString += this.dispFirmwareVer + "\n";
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
        if (!this.dispFirmwareVer.isEmpty()) {
            // Empty when nothing was parsed or the response carried no data.
            retString = this.dispFirmwareVer;
        }
        return retString;
    }
}
