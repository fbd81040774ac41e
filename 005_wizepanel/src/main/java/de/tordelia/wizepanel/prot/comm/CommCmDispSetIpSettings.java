package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommValidator;

/**
 * Set IP Settings Command
 * <p>
 * The command sends the new parameters in the following format:
 * <br> - Params->IP
 * <br> - Params->Port
 * <br> - Params->Mask
 * <br> - Params->Gate
 */
@SuppressWarnings("unused")
public class CommCmDispSetIpSettings extends ACommCommand {
    /**
     * Command Name
     */
    private static final String DISP_SET_IP_PARAMS_COMMAND_NAME = "setdispip";

    /**
     * Command Help
     */
    private static final String DISP_SET_IP_PARAMS_COMMAND_HELP =
            "        setdispip - Set IP Parameters of Dispatcher" + "\n" +
            "            --command setdispip --ip 192.168.1.209 --port 8000 --newip 192.168.1.210 " +
            "--newport 8001 --newsubnet 255.255.255.0 --newgateway 192.168.1.253" + "\n" +
            "            Sets IP Parameters of the Dispatcher with the IP 192.168.1.209 and the port 8000 to " + "\n" +
            "              New IP 192.168.1.210, New Port 8001, New Subnet 255.255.255.0, New Gateway 192.168.1.253";

    /**
     * The IP Settings Command Id
     */
    private static final byte DISP_SET_IP_SETTINGS_COMMAND_ID = 0x28;

    /**
     * Size of the Command Params
     */
    private static final byte DISP_SET_IP_SETTINGS_PARAMS_SIZE = 0x0E;

    /**
     * Param New IP
     */
    private static final String DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_IP = "newip";

    /**
     * Param New Port
     */
    private static final String DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_PORT = "newport";

    /**
     * Param New Subnet
     */
    private static final String DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_SUBNET = "newsubnet";

    /**
     * Param New Gateway
     */
    private static final String DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_GATEWAY = "newgateway";

    /**
     * Only registers the four named params. The fields stay null or 0 until
     * initializeCommandParams reads them.
     */
    public CommCmDispSetIpSettings()
    {
        commandDescr = new CommCommandDescr(DISP_SET_IP_PARAMS_COMMAND_NAME,
                DISP_SET_IP_PARAMS_COMMAND_HELP)
                .addParam(DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_IP,
                        CommCommandParams.Types.STRING,
                        DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_IP,
                        "New IP of the Dispatcher.")
                .addParam(DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_PORT,
                        CommCommandParams.Types.INTEGER,
                        DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_PORT,
                        "New Port of the Dispatcher.")
                .addParam(DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_SUBNET,
                        CommCommandParams.Types.STRING,
                        DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_SUBNET,
                        "New Subnet Mask of the Dispatcher.")
                .addParam(DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_GATEWAY,
                        CommCommandParams.Types.STRING,
                        DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_GATEWAY,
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
    public CommCmDispSetIpSettings(String newTargetIP,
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
    public CommCmDispSetIpSettings initializeCommandParams()
    {
        CommCommandParams.CommCommandParamValue val =
                getNamedParamValue(DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_IP);
        if(val != null)
        {
            // Each param is optional. A null value leaves the field as it was, which on a fresh
            // instance is null for the strings and 0 for the port.
            newTargetIP = val.getStringParam();
        }
        val = getNamedParamValue(DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_PORT);
        if(val != null)
        {
            // The port is not range-checked here; only its low 16 bits reach the payload.
            newTargetPort = val.getIntParam();
        }
        val = getNamedParamValue(DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_SUBNET);
        if(val != null)
        {
            newTargetSubnetMask = val.getStringParam();
        }
        val = getNamedParamValue(DISP_SET_IP_SETTINGS_PARAM_NAME_NEW_GATEWAY);
        if(val != null)
        {
            newTargetGateway = val.getStringParam();
        }

        return this;
    }

    @Override
    public int getCommandParamsSize() {
        return DISP_SET_IP_SETTINGS_PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(final CommHeader hdr) {
        // The destination address is fixed at 0, while the subscribe commands put the panel id in
        // that slot. The new settings travel in the payload, not in the action code.
        hdr.setSeqNum(0x01)
        .setPackCount(0x01)
        .setCommandId(DISP_SET_IP_SETTINGS_COMMAND_ID)
        .setDestAddr(0x00)
        .setPackLen(getCommandParamsSize());
    }

    @Override
    public void prepareCommandParams(final int[] sendBuf, int offset) throws WizePanelExceptions {
        // All three addresses are parsed before anything is written, so a parse failure throws
        // before sendBuf changes. Layout from offset: IP at +0..+3, port at +4..+5, mask at
        // +6..+9, gateway at +10..+13. Each copy takes the first 4 values of a parsed array. An
        // array shorter than 4 makes System.arraycopy throw IndexOutOfBoundsException.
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
            // offset is a local copy, so advancing it does not move the caller's position.
            offset += 4;
            // Port
            sendBuf[offset + 0] = newTargetPort & 0x00FF;
            // The port is sent low byte first. The shift binds tighter than the mask, so this is
            // (port >> 8) & 0xFF. Example: 8001 = 0x1F41 writes 0x41, then 0x1F.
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
     * Nothing specific to this command is read; the result is whatever the base class returns.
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
        // Appends a blank line and a fixed message to the base text; the new values are not
        // echoed.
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
     * @return {@code CommCmDispSetIpSettings}
     */
    public CommCmDispSetIpSettings setNewTargetIP(String newTargetIP) {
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
     * @return {@code CommCmDispSetIpSettings}
     */
    public CommCmDispSetIpSettings setNewTargetPort(int newTargetPort) {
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
     * @return {@code CommCmDispSetIpSettings}
     */
    public CommCmDispSetIpSettings setNewTargetSubnetMask(String newTargetSubnetMask) {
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
     * @return {@code CommCmDispSetIpSettings}
     */
    public CommCmDispSetIpSettings setNewTargetGateway(String newTargetGateway) {
        this.newTargetGateway = newTargetGateway;
        return this;
    }

    /**
     * Must stay equal to the command id written into the header in prepareCommandHeader.
     */
    @Override
    public byte getCommandId() {
        return DISP_SET_IP_SETTINGS_COMMAND_ID;
    }
}
