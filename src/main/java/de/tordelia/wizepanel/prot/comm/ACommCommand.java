/*
 * Base class for one protocol command. A subclass declares its parameters, fills a header and a
 * parameter byte buffer, and turns the reply bytes into text. Callers set named parameter values,
 * then call initializeCommandParams so the subclass reads them into its own fields. buildPackets
 * then asks the subclass for the header and the parameter bytes and cuts those bytes into numbered
 * packets. A reply comes back through parseResponse, and received packets can be merged back into
 * a command through importPackets.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommBaseDispVerRetriever;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommPacket;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.prot.basic.ICommDispVerRetriever;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

public abstract class ACommCommand {
    public static final String COMMAND_RESULT_LIST_ENTRY_SEP = ":";
    public static final String COMMAND_RESULT_LIST_SEP = "\n";
    /**
     * Header of the last reply, stored by the final parseResponse before the payload hook runs; it
     * is null until a reply has been parsed.
     */
    private CommHeader responseHeader;
    protected final CommCommandDescr commandDescr;
    /**
     * Stays null until it is set or first read, when getDispVersionRetriever fills in a default.
     */
    private ICommDispVerRetriever dispVersionRetriever = null;
    private final int id;
    private boolean admin_command = false;
    private boolean is_udp_allowed = false;
    private boolean require_ip_and_port = true;
    public PrintStream out = null;
    /**
     * The retry count (default 4) and the read timeout (default 5000) are only stored and handed
     * out here.
     */
    private int repeat_packet_on_error = 4;
    private int read_timeout = 5000;
    /**
     * Payload bytes per packet, read once from the PACKET_PAYLOAD_SIZE system property with 5000
     * as the default; a non-numeric value makes Integer.parseInt throw while the class
     * initializes.
     */
    public static final int PACKET_PAYLOAD_SIZE = Integer.parseInt(System.getProperty("PACKET_PAYLOAD_SIZE", "5000"));

    public ACommCommand(int id, String name, String desc, String help) {
        this.id = id;
        this.dispVersionRetriever = null;
        this.commandDescr = new CommCommandDescr(name, desc, help);
    }

    public abstract ACommCommand initializeCommandParams() throws WizePanelExceptions;

    public abstract void prepareCommandHeader(CommHeader header);

    public abstract void prepareCommandParams(byte[] paramBuffer, int startOffset) throws WizePanelExceptions;

	/*
	 * Default hooks to overwrite
	 */

    public int getCommandParamsSize() {
        return 0;
    }

    /**
     * Final, so the header is always recorded before the subclass hook parses the bytes; the
     * default hook ignores them.
     */
    public final void parseResponse(CommHeader header, byte[] responseData) throws WizePanelExceptions {
        this.responseHeader = header;
        this.parseResponse(responseData);
    }

    protected void parseResponse(byte[] responseData) throws WizePanelExceptions {
    }

    public boolean beforeExecute(String ip, int port) throws WizePanelExceptions {
        return true;
    }

    public boolean beforeExecute(CommSocketsOperations commSocketsOperations) throws WizePanelExceptions {
        return true;
    }

    public boolean afterExecute(String ip, int port) throws WizePanelExceptions {
        return true;
    }

    public boolean afterExecute(CommSocketsOperations commSocketsOperations) throws WizePanelExceptions {
        return true;
    }

    /**
     * Defaults to true; a command that expects no reply overrides it with false.
     */
    public boolean hasResponse() {
        return true;
    }

    public abstract String getResults();

    public String getCompactResults() {
        return this.getResults();
    }

    public String getCommandConfiguration() {
        return "";
    }

    public final int getId() {
        return this.id;
    }

    public final String getName() {
        return this.commandDescr.getName();
    }

    public CommHeader getResponseHeader() {
        return this.responseHeader;
    }

    public String getCommandName() {
        return this.commandDescr.getName();
    }

    public String getDescription() {
        return this.commandDescr.getDesc();
    }

    public String getHelp() {
        return this.commandDescr.getHelp();
    }

    public List<CommCommandParams> getParamList() {
        return this.commandDescr.getParamList();
    }

    /**
     * In all three overloads an unknown name is ignored without error, and only the first
     * parameter with a matching name is changed.
     */
    public void setNamedParamValue(String name, int value) {
        CommCommandParams param = getNamedParam(name);
        if (param != null) {
            param.setValue(value);
        }
    }

    public void setNamedParamValue(String name, String value) {
        CommCommandParams param = getNamedParam(name);
        if (param != null) {
            param.setValue(value);
        }
    }

    public void setNamedParamValue(String name, boolean value) {
        CommCommandParams param = getNamedParam(name);
        if (param != null) {
            param.setValue(value);
        }
    }

    /**
     * Returns null both for an unknown name and for a parameter that was declared but never set,
     * so callers cannot tell the two cases apart.
     */
    public CommCommandParams.CommCommandParamValue getNamedParamValue(String name) {
        CommCommandParams param = getNamedParam(name);
        return (param != null && param.isSet()) ? param.getValue() : null;
    }

    /**
     * Linear search by exact, case-sensitive name; it returns null when the list is null or
     * nothing matches, and a null name throws NullPointerException.
     */
    private CommCommandParams getNamedParam(String name) {
        List<CommCommandParams> paramList = this.commandDescr.getParamList();
        if (paramList != null) {
            for (CommCommandParams param : paramList) {
                if (name.equals(param.getName())) {
                    return param;
                }
            }
        }
        return null;
    }

    public ACommCommand setDispVersionRetriever(ICommDispVerRetriever dispVersionRetriever) {
        this.dispVersionRetriever = dispVersionRetriever;
        return this;
    }

    /**
     * The default is created on the first call with the default dispatcher firmware version and
     * reused afterwards.
     */
    public ICommDispVerRetriever getDispVersionRetriever() {
        if (null == this.dispVersionRetriever) {
            this.dispVersionRetriever = new CommBaseDispVerRetriever(CommCmDispGetFirmwareVer.WP_DEFAULT_DISPATCHER_FIRMWARE_VER);
        }
        return this.dispVersionRetriever;
    }

    public int getFirstSequenceNumber() {
        return 1;
    }

    protected void setAdminCommand(boolean admin_command) {
        this.admin_command = admin_command;
    }

    public boolean isAdminCommand() {
        return this.admin_command;
    }

    protected void setUDPAllowed(boolean is_udp_allowed) {
        this.is_udp_allowed = is_udp_allowed;
    }

    public boolean isUDPAllowed() {
        return this.is_udp_allowed;
    }

    protected void setRequireIpAndPort(boolean require_ip_and_port) {
        this.require_ip_and_port = require_ip_and_port;
    }

    public boolean requireIpAndPort() {
        return this.require_ip_and_port;
    }

    /**
     * The udp flag is unused by default; a subclass can return a different size per transport.
     */
    public int preferredPayloadPacketSize(boolean udp) {
        return PACKET_PAYLOAD_SIZE;
    }

    public final int readTimeout() {
        return this.read_timeout;
    }

    public final void setReadTimeout(int read_timeout) {
        this.read_timeout = read_timeout;
    }

    /**
     * The subclass fills the header once. For each packet, the sequence number, packet count and
     * length are then overwritten before buildHeader writes the header into that packet's array,
     * so one header object serves every packet.
     */
    public final List<CommPacket> buildPackets(boolean udp) throws WizePanelExceptions {
        final int payloadPacketSize = this.preferredPayloadPacketSize(udp);
        CommHeader header = new CommHeader();
        this.prepareCommandHeader(header);
        // With the default size of 5000, 12000 parameter bytes give 3 packets of 5000, 5000 and
        // 2000 bytes, while 0 bytes still give 1 header-only packet.
        final int numPack = getNumberOfPackets(this.getCommandParamsSize(), payloadPacketSize);
        if (numPack > 255) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_ARGS_TOO_MANY_PACKETS,
                    String.valueOf(numPack));
        }
        // getCommandParamsSize is read again here and below, so it must return the same value on
        // every call during one build.
        final byte[] cmdParams = new byte[this.getCommandParamsSize()];
        this.prepareCommandParams(cmdParams, 0);
        List<CommPacket> resBuff = new LinkedList<CommPacket>();
        int remainingParamLen = this.getCommandParamsSize();
        for (int packIdx = 0; packIdx < numPack; packIdx++) {
            // remainingParamLen drops by a full packet size each round, so only the last packet
            // can be shorter.
            int packLen = (remainingParamLen > payloadPacketSize) ? payloadPacketSize : remainingParamLen;
            byte[] packet = new byte[CommHeader.getHeaderSize() + packLen];
            // Sequence numbers start at getFirstSequenceNumber; with the default of 1, packets are
            // numbered 1 to numPack.
            header.setSeqNum(packIdx + this.getFirstSequenceNumber());
            header.setPackCount(this.getFirstSequenceNumber() == 0 ? 4 : numPack);
            header.setPackLen(packLen);
            header.buildHeader(packet);
            // The source offset is packIdx times the packet size; for example, the third 5000-byte
            // packet copies from byte 10000.
            System.arraycopy(cmdParams, packIdx * payloadPacketSize, packet, CommHeader.getHeaderSize(), packLen);
            resBuff.add(new CommPacket(packet));
            remainingParamLen -= payloadPacketSize;
        }
        return resBuff;
    }

    /**
     * Joins the payloads in list order, taking from each only the length its header declares, and
     * hands the result to importPayload; an empty list yields an empty array.
     */
    public final void importPackets(final List<CommPacket> packs) {
        int totalLen = 0;
        for (CommPacket pack : packs) {
            totalLen += pack.commandHeader().getPackLen();
        }
        final byte[] newPayload = new byte[totalLen];
        int offset = 0;
        for (CommPacket pack2 : packs) {
            System.arraycopy(pack2.commandPayload(), 0, newPayload, offset, pack2.commandHeader().getPackLen());
            offset += pack2.commandHeader().getPackLen();
        }
        this.importPayload(newPayload);
    }

    protected void importPayload(byte[] newPayload) {
    }

    /**
     * Rounds up: 10000 bytes in 5000-byte packets give 2 and 10001 give 3. Zero bytes give 1, so a
     * command without parameters still sends one packet. A packet size of 0 throws
     * ArithmeticException.
     */
    protected int getNumberOfPackets(final int payloadSize, final int payloadPacketSize) {
        if (payloadSize != 0 && payloadSize % payloadPacketSize == 0) {
            return payloadSize / payloadPacketSize;
        }
        return payloadSize / payloadPacketSize + 1;
    }

    public final int repeatPacket() {
        return this.repeat_packet_on_error;
    }

    public final void setRepeatPacket(int repeat_packet_on_error) {
        this.repeat_packet_on_error = repeat_packet_on_error;
    }

    public boolean mustForceTcpWindowCorrection() {
        return false;
    }
}
