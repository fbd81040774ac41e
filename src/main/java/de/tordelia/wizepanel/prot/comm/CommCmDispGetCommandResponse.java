/*
 * Fetches the stored response of one transaction, or removes it when delete is set. The
 * transaction ID travels in the header's transaction field and the delete flag as action code
 * 0xff, with no parameter bytes. The raw reply is shown as a hex and character dump, or as
 * "Deleted" when the delete flag was set.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommCmDispGetCommandResponse extends ACommCommand {
    /*
     * Command Messages
     */
    private static final int COMMAND_ID = 0x3c;
    private static final String COMMAND_NAME = "trans-response";
    private static final String COMMAND_DESC = "Get command response";
    private static final String COMMAND_HELP = "--command trans-response --ip 192.168.1.209 --port 8000 --trans 0x00001100";

    private static final String PARAM_TRANS_ID = "trans";
    private static final String PARAM_DELETE = "delete";

    /**
     * Stays -1 until a trans parameter is given, and is written into the header as is.
     */
    private long trans_id = -1;
    /**
     * Action code that requests deletion; 0 means read only.
     */
    private static final int ACK_DELETE = 0xff;
    private int ack = 0;
    private byte[] response = null;

    public CommCmDispGetCommandResponse() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);

        this.commandDescr
                .addParam(PARAM_TRANS_ID, CommCommandParams.Types.STRING, "trans", "Transaction ID")
                .addParam(PARAM_DELETE, CommCommandParams.Types.BOOLEAN, "delete", "Delete data", false);
    }

    @Override
    public CommCmDispGetCommandResponse initializeCommandParams() {
        CommCommandParams.CommCommandParamValue param = this.getNamedParamValue(PARAM_TRANS_ID);
        if (null != param) {
            // The first two characters are dropped as the 0x prefix and the rest is read as hex,
            // so 0x00001100 gives 4352. A value with no digits after those two characters makes
            // parseLong throw NumberFormatException.
            trans_id = Long.parseLong(param.getStringParam().substring(2), 16);
        }
        param = this.getNamedParamValue(PARAM_DELETE);
        if (null != param) {
            // A delete value of true sets 0xff; false resets the action code to 0.
            ack = param.getBooleanParam() ? ACK_DELETE : 0;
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
                .setActionCode(ack)
                .setTransactionID(trans_id);
    }

    @Override
    public void prepareCommandParams(byte[] paramBuffer, int startOffset) {
    }

    @Override
    protected void parseResponse(byte[] responseData) throws WizePanelExceptions {
        response = responseData;
    }

    @Override
    public String getResults() {
        // With delete set, the reply bytes are not read at all.
        if (ack == ACK_DELETE) {
            return "Deleted";
        }
        StringBuilder strb = new StringBuilder();
        StringBuilder str = new StringBuilder();
        StringBuilder chrb = new StringBuilder();
        strb.append("Data (length: ").append(response.length).append(")\n\nHEX:");
        for (int i = 0; i < response.length; i++) {
            strb.append(" ").append(String.format("%02x", response[i]));
            if (response[i] >= 32 && response[i] <= 126) {
                chrb.append(" ").append((char) response[i]).append(" ");
                // STR collects only the leading printable run, because i matches str.length() only
                // until the first unprintable byte.
                if (i == str.length()) {
                    str.append((char) response[i]);
                }
            } else {
                chrb.append("   ");
            }
        }
        strb.append("\n");
        strb.append("CHR:").append(chrb).append("\n");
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
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put(PARAM_TRANS_ID, trans_id);
        // delete appears only when it is set, and then with its action code value of 255.
        if (ack == ACK_DELETE) map.put(PARAM_DELETE, ack);
        return PrettyPrinter.condensed(map);
    }
}
