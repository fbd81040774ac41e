package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommValidator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a new IP address, port, subnet mask and gateway to the dispatcher in one 14-byte payload.
 */
public class CommCmDispSetIpSettings extends ACommCommand {

    /**
     * Command ID
     */
    private static final int COMMAND_ID = 0x28;

    /**
     * Command Name
     */
    private static final String COMMAND_NAME = "disp-ip";

    /**
     * Command Description
     */
    private static final String COMMAND_DESC = "Set dispatcher IP and port";

    /**
     * Command help
     */
    private static final String COMMAND_HELP
            = "--command disp-ip --ip 192.168.1.209 --port 8000 --newip 192.168.1.210 --newport 8001 --newsubnet 255.255.255.0 --newgateway 192.168.1.253\n"
            + "            Sets IP Parameters of the Dispatcher with the IP 192.168.1.209 and the port 8000 to \n"
            + "              New IP 192.168.1.210, New Port 8001, New Subnet 255.255.255.0, New Gateway 192.168.1.253";

    /**
     * Size of this command's parameters
     */
    private static final byte DISP_SET_IP_SETTINGS_PARAMS_SIZE = 4 + 2 + 4 + 4;

    /**
     * parameter name IP
     */
    private static final String PARAM_NAME_NEW_IP = "newip";
    /**
     * parameter name Port
     */
    private static final String PARAM_NAME_NEW_PORT = "newport";
    /**
     * parameter name Subnet
     */
    private static final String PARAM_NAME_NEW_SUBNET = "newsubnet";
    /**
     * parameter name Gateway
     */
    private static final String PARAM_NAME_NEW_GATEWAY = "newgateway";

    /**
     * New IP of the Dispatcher
     */
    private String newTargetIP;
    /**
     * New Port of the Dispatcher
     */
    private int newTargetPort;
    /**
     * New Subnet of the Dispatcher
     */
    private String newTargetSubnetMask;
    /**
     * New Gateway of the Dispatcher
     */
    private String newTargetGateway;

    /**
     * MAC Address of the dispatcher
     */
    private String mac = null;

    /**
     * Optional and never written into the payload. When given and not empty, it is parsed and
     * placed in the header's transaction ID.
     */
    private static final String PARAM_MAC = "mac";


    /**
     * Constructs a CommCmDispSetIpSettings.
     */
    public CommCmDispSetIpSettings() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
        commandDescr
                .addParam(PARAM_NAME_NEW_IP, CommCommandParams.Types.STRING, "newip", "New IP of the Dispatcher.")
                .addParam(PARAM_NAME_NEW_PORT, CommCommandParams.Types.INTEGER, "newport", "New Port of the Dispatcher.")
                .addParam(PARAM_NAME_NEW_SUBNET, CommCommandParams.Types.STRING, "newsubnet", "New Subnet Mask of the Dispatcher.")
                .addParam(PARAM_NAME_NEW_GATEWAY, CommCommandParams.Types.STRING, "newgateway", "New Gateway of the Dispatcher.")
                .addParam(PARAM_MAC, CommCommandParams.Types.STRING, "mac", "MAC of the Dispatcher.", false);
    }

    /**
     * Constructs a CommCmDispSetIpSettings initialized.
     *
     * @param newTargetIP         target IP
     * @param newTargetPort       target Port
     * @param newTargetSubnetMask target Subnet
     * @param newTargetGateway    target Gateway
     */
    public CommCmDispSetIpSettings(final String newTargetIP, final int newTargetPort, final String newTargetSubnetMask, final String newTargetGateway) {
        // This constructor leaves mac null, so the header's transaction ID is not set from a MAC.
        this();
        this.newTargetIP = newTargetIP;
        this.newTargetPort = newTargetPort;
        this.newTargetSubnetMask = newTargetSubnetMask;
        this.newTargetGateway = newTargetGateway;
    }

    @Override
    public CommCmDispSetIpSettings initializeCommandParams() {
        // Each field is overwritten only when its parameter was supplied. Missing ones keep their
        // earlier or constructor values: null for the addresses, 0 for the port.
        CommCommandParams.CommCommandParamValue p = getNamedParamValue(PARAM_NAME_NEW_IP);
        if (p != null) {
            newTargetIP = p.getStringParam();
        }

        p = getNamedParamValue(PARAM_NAME_NEW_PORT);
        if (p != null) {
            newTargetPort = p.getIntParam();
        }

        p = getNamedParamValue(PARAM_NAME_NEW_SUBNET);
        if (p != null) {
            newTargetSubnetMask = p.getStringParam();
        }

        p = getNamedParamValue(PARAM_NAME_NEW_GATEWAY);
        if (p != null) {
            newTargetGateway = p.getStringParam();
        }

        p = getNamedParamValue(PARAM_MAC);
        if (p != null) {
            mac = p.getStringParam();
        }


        return this;
    }

    @Override
    public int getCommandParamsSize() {
        return DISP_SET_IP_SETTINGS_PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(final CommHeader ch) {
        ch.setSeqNum(1)
                .setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setDestAddr(0)
                .setPackLen(getCommandParamsSize());
        // An empty string is treated like null, and the transaction ID is not set.
        if (mac != null && !mac.isEmpty()) {
            ch.setTransactionID(CommValidator.parseMac(mac));
        }
    }

    /**
     * Layout from offset: bytes 0-3 IP, 4-5 port, 6-9 subnet mask, 10-13 gateway. This totals 14
     * bytes, matching getCommandParamsSize, so params must hold at least offset + 14 bytes.
     */
    @Override
    public void prepareCommandParams(final byte[] params, final int offset) throws WizePanelExceptions {


        try {
            // All three addresses are parsed before any byte is written. A parse exception
            // therefore leaves params untouched.
            byte[] ip = CommValidator.parseIP(newTargetIP);
            byte[] subnet = CommValidator.parseIP(newTargetSubnetMask);
            byte[] gateway = CommValidator.parseIP(newTargetGateway);

            /* IP */
            System.arraycopy(ip, 0, params, offset, 4);

            /* PORT */
            params[offset + 4] = (byte) (newTargetPort & 0xFF);
            // The port is written low byte first, and only its low 16 bits are sent. Example: 8001
            // = 0x1F41 gives 0x41 at offset+4 and 0x1F at offset+5.
            params[offset + 5] = (byte) ((newTargetPort >> 8) & 0xFF);

            /* SUBNET MASK */
            System.arraycopy(subnet, 0, params, offset + 6, 4);

            /* GATEWAY */
            System.arraycopy(gateway, 0, params, offset + 10, 4);

        } catch (WizePanelExceptions wpe) {
            // The exception reaches the caller unchanged.
            throw wpe;
        }


    }

    @Override
    public String getResults() {
        return "Ip Settings are updated";
    }

    /**
     * Gets target IP Address
     *
     * @return target ip
     */
    public String getNewTargetIP() {
        return newTargetIP;
    }

    /**
     * new target IP
     *
     * @param newTargetIP the new target IP
     * @return returns itself
     */
    public CommCmDispSetIpSettings setNewTargetIP(final String newTargetIP) {
        this.newTargetIP = newTargetIP;
        return this;
    }


    /**
     * Gets the new target port
     *
     * @return the new target port
     */
    public int getNewTargetPort() {
        return newTargetPort;
    }

    /**
     * Sets new target port
     *
     * @param newTargetPort the new target port
     * @return itself
     */
    public CommCmDispSetIpSettings setNewTargetPort(final int newTargetPort) {
        this.newTargetPort = newTargetPort;
        return this;
    }

    /**
     * Gets the new target subnet
     *
     * @return the new target subnet
     */
    public String getNewTargetSubnetMask() {
        return newTargetSubnetMask;
    }

    /**
     * Sets the new target subnet
     *
     * @param newTargetSubnetMask the new target subnet
     * @return itself
     */
    public CommCmDispSetIpSettings setNewTargetSubnetMask(final String newTargetSubnetMask) {
        this.newTargetSubnetMask = newTargetSubnetMask;
        return this;
    }

    /**
     * Gets the new target gateway
     *
     * @return the new target gateway
     */
    public String getNewTargetGateway() {
        return newTargetGateway;
    }

    /**
     * Sets the new target gateway
     *
     * @param newTargetGateway the new target gateway
     * @return itself
     */
    public CommCmDispSetIpSettings setNewTargetGateway(final String newTargetGateway) {
        this.newTargetGateway = newTargetGateway;
        return this;
    }

    /**
     * Always true, so this command may be sent over UDP.
     */
    @Override
    public boolean isUDPAllowed() {
        return true;
    }


    @Override
    public String getCommandConfiguration() {

        // LinkedHashMap keeps insertion order, so the output always lists ip, port, subnet,
        // gateway in that order. The mac is not included.
        final Map<String, Object> props = new LinkedHashMap<String, Object>();

        props.put("ip", newTargetIP);
        props.put("port", newTargetPort);
        props.put("subnet", newTargetSubnetMask);
        props.put("gateway", newTargetGateway);
        return PrettyPrinter.condensed(props);
    }
}
