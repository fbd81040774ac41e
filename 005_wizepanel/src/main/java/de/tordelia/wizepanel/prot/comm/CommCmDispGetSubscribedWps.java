package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;

import java.util.ArrayList;

/**
 * Execute getsubscribedwps command
 *
 */
public class CommCmDispGetSubscribedWps extends ACommCommand{

    /*
     * Command Identification
     */
    private static final String DISP_GET_SUBSCRIBED_WPS_COMMAND_NAME = "getsubscribedwps";
    private static final String DISP_GET_SUBSCRIBED_WPS_COMMAND_HELP = 
        "        " + DISP_GET_SUBSCRIBED_WPS_COMMAND_NAME + " - Get Parameters of WizePanels Suscribed to Dispatcher\n" +
        "            --command " + DISP_GET_SUBSCRIBED_WPS_COMMAND_NAME + 
            " --ip 192.168.1.209" + 
            " --port 8000" + "\n" +
        "            Get Parameters of WizePanels Suscribed to Dispatcher\n"+
        "              identified by the IP 192.168.1.209" + 
            " and the port 8000" +".";
    /**
     * Protocol command id, written into the header by prepareCommandHeader.
     */
    private static final byte WIZE_PANEL_GET_SETTINGS_COMMAND_ID = 36;

    /* Parameters that are specific to the command:
     * none ...
     */
    private static final byte WIZE_PANEL_GET_SETTINGS_PARAMS_SIZE = 0; 
    /**
     * parseCommandResponse walks the data in blocks of this size and builds one WizePanelItemType
     * per block.
     */
    private static final byte WIZE_PANEL_GET_SETTINGS_RESP_DATA_BLOCK_SIZE = 19;
    /**
     * Dispatcher wizePanelList
     */
    private ArrayList<WizePanelItemType> wizePanelList;
    
    /**
     * Constructor
     */
    public CommCmDispGetSubscribedWps() {
        this.commandDescr = new CommCommandDescr( 
            CommCmDispGetSubscribedWps.DISP_GET_SUBSCRIBED_WPS_COMMAND_NAME, 
            CommCmDispGetSubscribedWps.DISP_GET_SUBSCRIBED_WPS_COMMAND_HELP);
    }
    
    
    /**
     * Must run before parseCommandResponse, which adds to this list and finds it null otherwise.
     * Calling it again discards earlier results.
     */
    @Override
    public CommCmDispGetSubscribedWps initializeCommandParams () {
        // Set data fields...
        this.wizePanelList = new ArrayList<WizePanelItemType>();
        return this;
    }
    
    @Override
    public int getCommandParamsSize () {
        return WIZE_PANEL_GET_SETTINGS_PARAMS_SIZE;
    }

    @Override
    public byte getCommandId () {
        return WIZE_PANEL_GET_SETTINGS_COMMAND_ID;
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
               setCommandId(CommCmDispGetSubscribedWps.WIZE_PANEL_GET_SETTINGS_COMMAND_ID).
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
        // Do nothing...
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
        if (headerOk) {
            // The response data is a sequence of fixed size Wize Panel blocks
            int[] resultData = super.getResponseData (packet);
            int junkSize = resultData.length;
            // Data shorter than one block leaves the list empty, and the parse still reports
            // success.
            if (junkSize >= CommCmDispGetSubscribedWps.WIZE_PANEL_GET_SETTINGS_RESP_DATA_BLOCK_SIZE) {
                // Blocks start at 0, 19, 38 and so on; for example, 38 data values give two
                // panels.
                for (; indx < junkSize; indx += CommCmDispGetSubscribedWps.WIZE_PANEL_GET_SETTINGS_RESP_DATA_BLOCK_SIZE){
                    WizePanelItemType panelObj = new WizePanelItemType(resultData, indx);
                    this.wizePanelList.add(panelObj);
                }
            }
            retVal = true;
        }
        return retVal;
    }
    
    public ArrayList<WizePanelItemType> getWizePanelList () {
        return this.wizePanelList;
    }
    
    /**
     * Print Result of Command
     * @return result as String
     */
    @Override
    public String printCommandResult() {
        String retString = super.printCommandResult() + "\n"; 
        // The list is null if initializeCommandParams was never called; then only the name is
        // printed.
        if (null != this.wizePanelList) {
            for (WizePanelItemType wizePanelItem: this.wizePanelList) {
                retString += wizePanelItem.toStringPretty () + "\n";
            }
            retString += "\n";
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
        if (null != this.wizePanelList) {
            for (WizePanelItemType wizePanelItem: this.wizePanelList) {
                // Each panel in transportable form is followed by a line holding '#', and one
                // final empty line closes the result.
                retString += wizePanelItem.toStringTrasportable () + "\n#\n";
            }
            retString += "\n";
        }        
        return retString;
    }
}
