package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpIpUtils;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommHeader;

/**
 * Execute getdispprotservip command
 *
 */
public class CommCmDispGetProtServIp extends ACommCommand{

    /*
     * Command Identification
     */
    private static final String DISP_GET_PROT_SERV_IP_PARAMS_COMMAND_NAME = 
        "getdispprotservip";
    private static final String DISP_GET_PROT_SERV_IP_PARAMS_COMMAND_HELP = 
        "        " + DISP_GET_PROT_SERV_IP_PARAMS_COMMAND_NAME + " - Get IP Parameters of Protocol Server for this Dispatcher\n" +
        "            --command " + DISP_GET_PROT_SERV_IP_PARAMS_COMMAND_NAME + 
            " --ip 192.168.1.209" + 
            " --port 8000" + 
            " --newip 192.168.1.210" + 
            " --newport 8001" + 
            " --newsubnet 255.255.255.0" +
            " --newgateway 192.168.1.253" + "\n" +
        "            Gets IP Parameters Protocol Server for the Dispatcher with the IP "+ 
            "192.168.1.209" + " and the port " + "8000" + " to \n"+
        "              New IP 192.168.1.210" + 
            ", New Port 8001" + 
            ", New Subnet 255.255.255.0" + 
            ", New Gateway 192.168.1.253"; 
    /**
     * Sent together with the action code below, which selects the IP sub command.
     */
    private static final byte DISP_GET_PROT_SERV_SETTINGS_COMMAND_ID = 56;
    private static final byte DISP_GET_PROT_SERV_SETTINGS_IP_SUBCOMMAND_ID = 2;
    
    /* Parameters that are specific to the command:
     *  none ...
     */
    private static final byte DISP_GET_PROT_SERV_SETTINGS_PARAMS_SIZE = 0;
    
    
    /* Data that is retrieved from the the dispatcher:
     * String server ip (Dotted)
     * int server port
     * String server subnet
     * String server gateway
     * 
     */
    private String protServIP;		    // IP address (dotted quad)
    private int protServPort; 			// Port
    private String protServSubnetMask;	// Subnet mask (dotted quad)
    private String protServGateway;		// Gateway address (dotted quad)
    
    /**
     * Constructor
     */
    public CommCmDispGetProtServIp() {
        this.commandDescr = new CommCommandDescr( 
            CommCmDispGetProtServIp.DISP_GET_PROT_SERV_IP_PARAMS_COMMAND_NAME, 
            CommCmDispGetProtServIp.DISP_GET_PROT_SERV_IP_PARAMS_COMMAND_HELP);
    }
    
    
    @Override
    public CommCmDispGetProtServIp initializeCommandParams () {
        // Do nothing...
        return this;
    }
    
    @Override
    public int getCommandParamsSize () {
        // Zero; the request is the header alone.
        return DISP_GET_PROT_SERV_SETTINGS_PARAMS_SIZE;
    }

    @Override
    public byte getCommandId () {
        return DISP_GET_PROT_SERV_SETTINGS_COMMAND_ID;
    }

    
    /**
     * Prepare the command header parameters
     * (see ProtocolDocument, Protocol Header section)
     * @param header Header to format for command 
     */
    @Override
    public void prepareCommandHeader (CommHeader header) {
        // Unlike the other commands, the sub command id goes into the action code. The data length
        // stays 0.
        header.setSeqNum(1).setPackCount (1).
               setCommandId(CommCmDispGetProtServIp.DISP_GET_PROT_SERV_SETTINGS_COMMAND_ID).
               setActionCode(CommCmDispGetProtServIp.DISP_GET_PROT_SERV_SETTINGS_IP_SUBCOMMAND_ID).
               setDestAddr(0).setPackLen(getCommandParamsSize());
    }
    
    
    /**
     * Prepare the command parameters for the getdispprotservip command
     * (see ProtocolDocument, Data Packet Format section)
     * @param packet Packet that is to be filled with the command parameters 
     * @param offset feed from over the header...
     */
    @Override
    public void prepareCommandParams (int packet[], int offset) {
        // Nothing to do here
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
        int offset = 0;
        int ipAddressLong = 0;
        int intVal = 0;
        int intVal1 = 0;
        int intVal2 = 0;
        int intVal3 = 0;
        
        // Check the packet object a.k.a parse Header
        boolean headerOk = super.parseCommandResponse(packet);
        if (headerOk) {
             // Extract the information from the packet (little endian values)
            offset = 0;
            // The data is read in this order, each field low byte first: IP (4 values), port (2),
            // subnet (4), gateway (4). That is 14 values in all, so the response must hold at
            // least that many.
            int[] responseData = super.getResponseData (packet);
            
            // Server IP
            intVal = responseData[offset++] & 0xFF;
            intVal1 = responseData[offset++] & 0xFF;
            intVal2 = responseData[offset++] & 0xFF;
            intVal3 = responseData[offset++] & 0xFF;
            // The lowest byte comes first, e.g. data 1, 2, 3, 4 gives 0x04030201. A top byte of
            // 128 or more makes the int negative.
            ipAddressLong = (intVal) | (intVal1 << 8) | 
            (intVal2 << 16) | (intVal3 << 24);
            this.protServIP = WpIpUtils.dottedQuad (ipAddressLong);
            
            // Server port
            intVal = responseData[offset++] & 0xFF;
            intVal1 = responseData[offset++] & 0xFF;
            // Two bytes, low first, e.g. 0x40, 0x1F gives 0x1F40 = 8000.
            this.protServPort = (intVal) | (intVal1 << 8);
            
            // Server Subnet
            intVal = responseData[offset++] & 0xFF;
            intVal1 = responseData[offset++] & 0xFF;
            intVal2 = responseData[offset++] & 0xFF;
            intVal3 = responseData[offset++] & 0xFF;
            ipAddressLong = (intVal) | (intVal1 << 8) | 
            (intVal2 << 16) | (intVal3 << 24);
            this.protServSubnetMask = WpIpUtils.dottedQuad (ipAddressLong);
            
            // Server Gateway
            intVal = responseData[offset++] & 0xFF;
            intVal1 = responseData[offset++] & 0xFF;
            intVal2 = responseData[offset++] & 0xFF;
            intVal3 = responseData[offset++] & 0xFF;
            ipAddressLong = (intVal) | (intVal1 << 8) | 
            (intVal2 << 16) | (intVal3 << 24);
            this.protServGateway = WpIpUtils.dottedQuad (ipAddressLong);
            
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
        String retString = super.printCommandResult() + "\n\n";
        retString += "Ip Settings are updated" + "\n";
        return retString;
    }
    
    /**
     * The address getters return null and the port getter returns 0 until a response is parsed.
     */
    public String getProtServIP() {
        return this.protServIP;
    }
    
    public int getProtServPort() {
        return this.protServPort;
    }
    
    public String getProtServSubnetMask() {
        return this.protServSubnetMask;
    }

    public String getProtServGateway() {
        return this.protServGateway;
    }    
}
