/*
 * Models the 18-byte header at the start of each packet body: parse reads its fields from a
 * received buffer, buildHeader writes them into a byte array low byte first, and chained setters
 * let a caller prepare one for sending. The transaction ID shares bytes 12 to 15 with the host IP
 * field, so parse, setHostIP and setTransactionID keep both in step. A parsed header also records
 * the sequence number the peer expects, taken from the first payload byte when the error code
 * reports a wrong packet number.
 */
package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.misc.InputByteStream;

import java.util.HashMap;
import java.util.Map;

public class CommHeader {

    /**
     * Sum of the field widths read in parse: five single bytes, a 4-byte address, a 2-byte length,
     * an error byte, a 4-byte host IP and a 2-byte port.
     */
    private static final int COMM_HEADER_SIZE = 18;
    private static final int COMM_HEADER_DEFAULT_TYPE = 0x02;

    private int HeaderType = COMM_HEADER_DEFAULT_TYPE;
    private int SeqNum = 0;
    private int PackCount = 0;
    private int CommandId = 0;
    private int DestAddr = 0;
    private int PackLen = 0;
    private int ActionCode = 0;
    private int ErrorCode = 0;
    private int HostIP = 0;
    private int HostPort = 0;
    /**
     * -1 means no transaction ID; buildHeader then leaves bytes 12 to 15 of the destination
     * untouched.
     */
    private long transaction_id = -1;

    private int ExpectedSeqNumber = 0;

    public CommHeader(){
    }

    public CommHeader(byte[] buffer){
        parse(buffer);
    }

    public boolean parse(byte[] buffer) {
        // Marks the header invalid first, so a buffer shorter than 18 bytes leaves isValid false
        // while the other fields keep their earlier values.
        HeaderType = -1;
        if (buffer.length >= getHeaderSize()) {
            InputByteStream dv = new InputByteStream(buffer);


            HeaderType = dv.get8bit();
            SeqNum = dv.get8bit();
            PackCount = dv.get8bit();
            CommandId = dv.get8bit();
            ActionCode = dv.get8bit();
            DestAddr = (int) dv.get32bit();
            PackLen = dv.get16bit();
            ErrorCode = dv.get8bit();
            HostIP = (int) dv.get32bit();
            HostPort = dv.get16bit();
            // Only a wrong-packet-number error with at least one byte after the header carries the
            // expected sequence number; otherwise the header's own sequence number is assumed.
            if (WizePanelExceptions.getHardwareErrorCodesNameByNum(ErrorCode) ==
                    WizePanelExceptions.ErrorCodes.WP_COMM_ERROR_ID_WRONG_PACKET_NUMBER &&
                    buffer.length >= getHeaderSize() + 1) {
                ExpectedSeqNumber = buffer[COMM_HEADER_SIZE] & 0xFF;
            } else
                ExpectedSeqNumber = SeqNum;
            // The host IP field doubles as the transaction ID. Because the int is widened with its
            // sign, a field of 0xFFFFFFFF becomes -1 and reads as no transaction ID.
            transaction_id = HostIP;
            return true;
        }
        return false;
    }

    public static int getHeaderSize () {
        return COMM_HEADER_SIZE;
    }

    /**
     * dest must hold at least 18 bytes; multi-byte fields go out low byte first, so a PackLen of
     * 0x0102 writes 0x02 at index 9 and 0x01 at index 10.
     */
    public void buildHeader(byte[] dest){
        dest[0] = (byte) (HeaderType&0xFF);
        dest[1] = (byte) (SeqNum&0xFF);
        dest[2] = (byte) (PackCount&0xFF);
        dest[3] = (byte) (CommandId&0xFF);
        dest[4] = (byte) (ActionCode&0xFF);
        dest[5] = (byte) (DestAddr&0xFF);
        dest[6] = (byte) ((DestAddr>>8)&0xFF);
        dest[7] = (byte) ((DestAddr>>16)&0xFF);
        dest[8] = (byte) ((DestAddr>>24)&0xFF);
        dest[9] = (byte) (PackLen&0xFF);
        dest[10] = (byte) ((PackLen>>8)&0xFF);
        dest[11] = (byte) (ErrorCode&0xFF);

        if (transaction_id != -1) {
            dest[12] = (byte) ((transaction_id >> 0) & 0xFF);
            dest[13] = (byte) ((transaction_id >> 8) & 0xFF);
            dest[14] = (byte) ((transaction_id >> 16) & 0xFF);
            dest[15] = (byte) ((transaction_id >> 24) & 0xFF);
        }
        dest[16] = (byte) ((HostPort>>0)&0xFF);
        dest[17] = (byte) ((HostPort>>8)&0xFF);
    }


    @Override
    public String toString() {
        Map config = new HashMap();
        config.put("HeaderType", HeaderType);
        config.put("SeqNum", SeqNum);
        config.put("PackCount", PackCount);
        config.put("CommandId", CommandId);
        config.put("ActionCode", ActionCode);
        // %h prints the Integer's hash code in hex, which for an Integer is its own value.
        config.put("DestAddr", String.format("%h", DestAddr));
        config.put("PackLen", PackLen);
        config.put("ErrorCode", ErrorCode);
        config.put("HostIP", String.format("%h", HostIP));
        config.put("HostPort", HostPort);
        return PrettyPrinter.block(config);
    }

    public int getCommandId() {
        return CommandId;
    }

    public CommHeader setCommandId(int commandId) {
        CommandId = commandId;
        return this;
    }

    public int getDestAddr() {
        return DestAddr;
    }

    public CommHeader setDestAddr(int destAddr) {
        DestAddr = destAddr;
        return this;
    }

    public int getPackCount() {
        return PackCount;
    }

    public CommHeader setPackCount(int packCount) {
        PackCount = packCount;
        return this;
    }

    public int getPackLen() {
        return PackLen;
    }

    public CommHeader setPackLen(int packLen) {
        PackLen = packLen;
        return this;
    }

    public int getSeqNum() {
        return SeqNum;
    }

    public int getExpectedSeqNumber() {
        return ExpectedSeqNumber;
    }

    public CommHeader setSeqNum(int seqNum) {
        SeqNum = seqNum;
        return this;
    }

    public int getActionCode() {
        return ActionCode;
    }

    public CommHeader setActionCode(int actionCode) {
        ActionCode = actionCode;
        return this;
    }

    public int getErrorCode() {
        return ErrorCode;
    }

    public CommHeader setErrorCode(int errorCode) {
        ErrorCode = errorCode;
        return this;
    }

    public int getHeaderType() {
        return HeaderType;
    }

    public CommHeader setHeaderType(int headerType) {
        HeaderType = headerType;
        return this;
    }

    public int getHostIP() {
        return HostIP;
    }

    public CommHeader setHostIP(int hostIP) {
        HostIP = hostIP;
        transaction_id = hostIP;
        return this;
    }

    /**
     * The host IP field keeps the low 32 bits, the same bits buildHeader writes from the
     * transaction ID.
     */
    public CommHeader setTransactionID (long transaction_id) {
        this.HostIP = (int) transaction_id;
        this.transaction_id = transaction_id;
        return this;
    }

    public long getTransactionId () {
        return this.transaction_id;
    }

    public String getFormattedTransactionId () {
        if (this.transaction_id == -1)
            return "";

        // Masks to 32 bits so a negative ID prints unsigned, e.g. -2 becomes 0xfffffffe.
        return "Transaction ID: " + String.format("0x%08x", this.transaction_id & 0xFFFFFFFFL) + "\n";
    }

    public int getHostPort() {
        return HostPort;
    }

    public CommHeader setHostPort(int hostPort) {
        HostPort = hostPort;
        return this;
    }

    public boolean isValid () {
        return (HeaderType == COMM_HEADER_DEFAULT_TYPE);
    }
}
