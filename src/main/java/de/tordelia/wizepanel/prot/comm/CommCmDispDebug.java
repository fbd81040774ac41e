/*
 * Admin command that sends a numeric code as the header's action code with no parameter bytes,
 * keeps the raw reply, and renders it as a hex and character dump.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommCmDispDebug extends ACommCommand {
    /*
     * Command Messages
     */
    private static final int COMMAND_ID = 0xff;
    private static final String COMMAND_NAME = "dispdebug";
    private static final String COMMAND_DESC = "Get dispatcher debug information";
    private static final String COMMAND_HELP = "--command dispdebug --ip 192.168.1.209 --port 8000 --code 0";

    private static final String PARAM_CODE = "code";

    /**
     * Code taken from the required code parameter; it stays 0 until initializeCommandParams finds
     * a value.
     */
    private int ack = 0;
    /**
     * Raw reply bytes, set by parseResponse and read by getResults.
     */
    private byte[] response = null;

    public CommCmDispDebug() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
        this.commandDescr.addParam(PARAM_CODE, CommCommandParams.Types.INTEGER, "code", "Code", true);
        this.setAdminCommand(true);
    }

    @Override
    public CommCmDispDebug initializeCommandParams() {
        CommCommandParams.CommCommandParamValue param = this.getNamedParamValue(PARAM_CODE);
        if (null != param) {
            ack = param.getIntParam();
        }
        return this;
    }

    @Override
    public int getCommandParamsSize() {
        return 0;
    }

    @Override
    public void prepareCommandHeader(CommHeader header) {
        header
                .setSeqNum(1)
                .setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setDestAddr(0)
                .setPackLen(this.getCommandParamsSize())
                .setActionCode(ack);
    }

    @Override
    public void prepareCommandParams(byte[] paramBuffer, int startOffset) {
        // no parameters
    }

    @Override
    protected void parseResponse(byte[] responseData) throws WizePanelExceptions {
        response = responseData;
    }

    @Override
    public String getResults() {
        StringBuilder strb = new StringBuilder();
        StringBuilder str = new StringBuilder();
        StringBuilder chrb = new StringBuilder();
        // Builds three rows: HEX holds every byte; CHR holds printable ASCII (32 to 126) centred
        // in three columns, with blanks for other bytes; STR holds the leading printable run.
        strb.append("Data (length: ").append(response.length).append(")\n\nHEX:");
        for (int i = 0; i < response.length; i++) {
            // Negative bytes print as two unsigned hex digits; for example, -1 prints as ff.
            strb.append(" ").append(String.format("%02x", response[i]));
            if (response[i] >= 32 && response[i] <= 126) {
                chrb.append(" ").append((char) response[i]).append(" ");
                // i equals str.length() only while every earlier byte was printable, so STR stops
                // at the first unprintable byte; for example, the bytes O, K, 0, x give STR "OK".
                if (i == str.length()) {
                    str.append((char) response[i]);
                }
            } else {
                chrb.append("   ");
            }
        }
        strb.append("\n");
        strb.append("CHR:").append(chrb).append("\n");
        // The STR row is left out when the first byte is unprintable.
        if (str.length() > 0) {
            strb.append("STR: ").append(str.toString());
        }
        return strb.toString();
    }

	/*
     * Non-interface methods
	 */

    @Override
    public String getCommandConfiguration() {
        // Reports the code that was sent, under its parameter name.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(PARAM_CODE, ack);
        return PrettyPrinter.condensed(map);
    }
}
