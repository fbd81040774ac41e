package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommValidator;

/**
 * Sets the protocol-server IP settings for a dispatcher. It uses the same 14-slot payload layout
 * as CommCmDispSetIpSettings, but under command 0x37 with subcommand 0x01 in the action code.
 */
@SuppressWarnings("unused")
public class CommCmDispSetProtServIp extends ACommCommand {
    /**
     * Command Name
     */
    private static final String DISP_SET_PROT_SERV_IP_PARAMS_COMMAND_NAME = "setdispprotservip";

    /**
     * Command Help
     */
    private static final String DISP_SET_PROT_SERV_IP_PARAMS_COMMAND_HELP =
            "        setdispip - Set IP Parameters of Protocol Server for this Dispatcher" + "\n" +
                    "            --command setdispprotservip --ip 192.168.1.209 --port 8000 --newip 192.168.1.210 " +
                    "--newport 8001 --newsubnet 255.255.255.0 --newgateway 192.168.1.253" + "\n" +
                    "            Sets IP Parameters Protocol Server for the Dispatcher with the IP 192.168.1.209 and the port 8000 to " + "\n" +
                    "              New IP 192.168.1.210, New Port 8001, New Subnet 255.255.255.0, New Gateway 192.168.1.253";

    /**
     * The Set Protocol Config Command Id
     */
    private static final byte DISP_SET_PROT_SERV_SETTINGS_COMMAND_ID = 0x37;

    /**
     * Subcommand Id to Set the IP of Protocol Server
     */
    private static final byte DISP_SET_PROT_SERV_SETTINGS_IP_SUBCOMMAND_ID = 0x01;

    /**
     * Size of the Command Params
     */
    private static final byte DISP_SET_PROT_SERV_SETTINGS_PARAMS_SIZE = 0x0E;

    /**
     * Param New IP - Protocol Server
     */
    private static final String DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_IP = "newip";

    /**
     * Param New Port - Protocol Server
     */
    private static final String DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_PORT = "newport";

    /**
     * Param New Subnet - Protocol Server
     */
    private static final String DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_SUBNET = "newsubnet";

    /**
     * Param New Gateway - Protocol Server
     */
    private static final String DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_GATEWAY = "newgateway";

    public CommCmDispSetProtServIp()
    {
        // Only registers the four named params. The fields stay null or 0 until
        // initializeCommandParams reads them.
        commandDescr = new CommCommandDescr(DISP_SET_PROT_SERV_IP_PARAMS_COMMAND_NAME,
                DISP_SET_PROT_SERV_IP_PARAMS_COMMAND_HELP)
                .addParam(DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_IP,
                        CommCommandParams.Types.STRING,
                        DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_IP,
                        "New IP of the Dispatcher.")
                .addParam(DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_PORT,
                        CommCommandParams.Types.INTEGER,
                        DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_PORT,
                        "New Port of the Dispatcher.")
                .addParam(DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_SUBNET,
                        CommCommandParams.Types.STRING,
                        DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_SUBNET,
                        "New Subnet Mask of the Dispatcher.")
                .addParam(DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_GATEWAY,
                        CommCommandParams.Types.STRING,
                        DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_GATEWAY,
                        "New Gateway of the Dispatcher.");
    }

    /**
     * Ctor fills the parameters, required for that command
     * @param newTargetIP {@code String} New IP of the Dispatcher
     * @param newTargetPort {@code int} New Port of the Dispatcher
     * @param newTargetSubnetMask {@code String} New Subnet Mask of the Dispatcher
     * @param newTargetGateway {@code String} New Gateway of the Dispatcher
     */
    @SuppressWarnings("WeakerAccess")
    public CommCmDispSetProtServIp(String newTargetIP,
                                   int newTargetPort,
                                   String newTargetSubnetMask,
                                   String newTargetGateway) {
        // No command description is built here, so the values come only from these arguments and
        // the setters.
        this.newTargetIP = newTargetIP;
        this.newTargetPort = newTargetPort;
        this.newTargetSubnetMask = newTargetSubnetMask;
        this.newTargetGateway = newTargetGateway;
    }

    @Override
    public CommCmDispSetProtServIp initializeCommandParams()
    {
        CommCommandParams.CommCommandParamValue val =
                getNamedParamValue(DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_IP);
        if(val != null)
        {
            // A missing param leaves the field unchanged, which on a fresh instance is null for
            // the strings and 0 for the port.
            newTargetIP = val.getStringParam();
        }
        val = getNamedParamValue(DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_PORT);
        if(val != null)
        {
            // Not range-checked; only the low 16 bits reach the payload.
            newTargetPort = val.getIntParam();
        }
        val = getNamedParamValue(DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_SUBNET);
        if(val != null)
        {
            newTargetSubnetMask = val.getStringParam();
        }
        val = getNamedParamValue(DISP_SET_PROT_SERV_SETTINGS_PARAM_NAME_NEW_GATEWAY);
        if(val != null)
        {
            newTargetGateway = val.getStringParam();
        }

        return this;
    }

    @Override
    public int getCommandParamsSize() {
        return DISP_SET_PROT_SERV_SETTINGS_PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(final CommHeader hdr) {
        // The action code carries the fixed subcommand 0x01 of command 0x37 rather than a user
        // value. The destination address stays 0, and the settings travel in the payload.
        hdr.setSeqNum(0x01)
        .setPackCount(0x01)
        .setCommandId(DISP_SET_PROT_SERV_SETTINGS_COMMAND_ID)
        .setActionCode(DISP_SET_PROT_SERV_SETTINGS_IP_SUBCOMMAND_ID)
        .setDestAddr(0x00)
        .setPackLen(getCommandParamsSize());
    }

    @Override
    public void prepareCommandParams(final int[] sendBuf, int offset) throws WizePanelExceptions {
        // All three addresses are parsed first, so a parse failure throws before sendBuf is
        // touched. Layout from offset: IP at +0..+3, port at +4..+5, mask at +6..+9, gateway at
        // +10..+13. Each copy needs at least 4 values in the parsed array, or System.arraycopy
        // throws IndexOutOfBoundsException.
        try {
            // Load IP
            final int[] ip = CommValidator.parseIP(newTargetIP);
            // Load Subnet Mask
            final int[] mask = CommValidator.parseIP(newTargetSubnetMask);
            // Load Gateway
            final int[] gate = CommValidator.parseIP(newTargetGateway);
            // Put together
            // IP
            System.arraycopy(ip, 0, sendBuf, offset + 0, 4);
            // offset is a local copy; advancing it does not change the caller's offset.
            offset += 4;
            // Port
            sendBuf[offset + 0] = newTargetPort & 0x00FF;
            // Low byte first, and the shift is applied before the mask. Example: port 8001
            // (0x1F41) writes 0x41, then 0x1F. A port above 0xFFFF loses its upper bits.
            sendBuf[offset + 1] = newTargetPort >> 8 & 0x00FF;
            offset += 0x2;
            // Mask
            System.arraycopy(mask, 0, sendBuf, offset, 4);
            offset += 4;
            // Gateway
            System.arraycopy(gate, 0, sendBuf, offset, 4);
        } catch (WizePanelExceptions ex) { throw ex; }
    }

    /**
     * Reads nothing command-specific; the result is whatever the base class returns.
     */
    @Override
    public boolean parseCommandResponse(int[] recvBuf) throws WizePanelExceptions {
        return super.parseCommandResponse(recvBuf);
    }

    /**
     * Prints Results of the command processing
     * @return {@code String} Human readable results
     */
    public String printCommandResult()
    {
        // The message is the same text as in CommCmDispSetIpSettings, so the output alone does not
        // tell the two commands apart.
        String answer = super.printCommandResult();
        answer += "\n" + "\n";
        answer += "Ip Settings are updated" + "\n";
        return answer;
    }

    /**
     * The New Target IP of the Dispatcher
     */
    private String newTargetIP;

    /**
     * The New Target Port of the Dispatcher
     */
    private int newTargetPort;

    /**
     * The New Target SubnetMask of the Dispatcher
     */
    private String newTargetSubnetMask;

    /**
     * The New Target Gateway of the Dispatcher
     */
    private String newTargetGateway;

    /**
     * @return The new target ip of the Dispatcher
     */
    public String getNewTargetIP() {
        return newTargetIP;
    }

    /**
     * @param newTargetIP The new target ip of the Dispatcher
     * @return {@code CommCmDispSetProtServIp}
     */
    public CommCmDispSetProtServIp setNewTargetIP(String newTargetIP) {
        this.newTargetIP = newTargetIP;
        return this;
    }

    /**
     * @return The new target port of the Dispatcher
     */
    public int getNewTargetPort() {
        return newTargetPort;
    }

    /**
     * @param newTargetPort The new target port of the Dispatcher
     * @return {@code CommCmDispSetProtServIp}
     */
    public CommCmDispSetProtServIp setNewTargetPort(int newTargetPort) {
        this.newTargetPort = newTargetPort;
        return this;
    }

    /**
     * @return Subnet Mask of the Dispatcher
     */
    public String getNewTargetSubnetMask() {
        return newTargetSubnetMask;
    }

    /**
     * @param newTargetSubnetMask Subnet Mask of the Dispatcher
     * @return {@code CommCmDispSetProtServIp}
     */
    public CommCmDispSetProtServIp setNewTargetSubnetMask(String newTargetSubnetMask) {
        this.newTargetSubnetMask = newTargetSubnetMask;
        return this;
    }

    /**
     * @return Gateway of the Dispatcher
     */
    public String getNewTargetGateway() {
        return newTargetGateway;
    }

    /**
     * @param newTargetGateway Gateway the Dispatcher
     * @return {@code CommCmDispSetProtServIp}
     */
    public CommCmDispSetProtServIp setNewTargetGateway(String newTargetGateway) {
        this.newTargetGateway = newTargetGateway;
        return this;
    }

    /**
     * Must stay equal to the command id written into the header. The subcommand is not part of
     * this value.
     */
    @Override
    public byte getCommandId() {
        return DISP_SET_PROT_SERV_SETTINGS_COMMAND_ID;
    }
}
