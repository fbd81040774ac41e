/*
 * Queries the status of commands the dispatcher is running, or clears them, using command 0x29.
 * initializeCommandParams turns a comma-separated id list into request_trans_ids and reads the
 * cleanup flag into action_code. The header then carries that code and a length of four bytes per
 * requested id, and prepareCommandParams writes those ids into the packet. parseResponse splits
 * the reply into fixed-size TransactionStatus records keyed by id. getResults and
 * getCompactResults print them sorted by id, or print a cleanup notice instead.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.misc.OutputByteStream;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.WpNumberUtils;
import de.tordelia.wizepanel.prot.comm.types.TransactionStatus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;

public class CommCmDispGetTransactions extends ACommCommand {
    private static final int COMMAND_ID = 0x29;
    public static final String COMMAND_NAME = "trans-list";
    private static final String COMMAND_DESC = "Get status of running commands(s) - version 2.0+";
    private static final String COMMAND_HELP = "" +
            "--command " + COMMAND_NAME + " --ip 192.168.1.209 --port 8000 [--trans 0x12345678] [--cleanup]" + "\n";

    /**
     * Keyed by transaction id, so when a reply holds the same id twice only the later record is
     * kept.
     */
    private final Map<Long, TransactionStatus> transactions = new HashMap<>();
    /**
     * Ids to ask about; when empty, the request carries no parameter bytes.
     */
    private final List<Long> request_trans_ids =  new LinkedList<>();

    public static final String PARAM_TRANS_ID = "trans";
    private static final String PARAM_CLEANUP = "cleanup";
    private static final int ACTION_CODE_DO_CLEANUP = 0xFF;

    /**
     * 0x00 asks for status and 0xFF requests cleanup. initializeCommandParams changes this only
     * when the cleanup parameter is present, so a setCleanUp call stays in effect when the
     * parameter is absent.
     */
    private int action_code = 0x00;

    public CommCmDispGetTransactions() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);

        // add all possible parameter types.
        commandDescr.addParam(PARAM_TRANS_ID, CommCommandParams.Types.STRING, PARAM_TRANS_ID, "List of transaction ID (comma separated)", false);
        commandDescr.addParam(PARAM_CLEANUP, CommCommandParams.Types.BOOLEAN, PARAM_CLEANUP, "Do cleanup", false);

        // Make sure we wait at least for 30 seconds.
        setReadTimeout(30000);
    }

    @Override
    public ACommCommand initializeCommandParams() {
        transactions.clear();
        request_trans_ids.clear();

        CommCommandParams.CommCommandParamValue trans_id_param = getNamedParamValue(PARAM_TRANS_ID);
        if (trans_id_param != null && !trans_id_param.getStringParam().isEmpty()) {
            // A value with two comma-separated ids yields two entries, in the order given.
            String[] transIds = trans_id_param.getStringParam().split(",");
            if (transIds != null && transIds.length != 0) {
                for (String transId : transIds) {
                    try {
                        // An id that fails to parse is logged and the exception is passed on,
                        // so the request is not sent with a partial or empty id list.
                        request_trans_ids.add(WpNumberUtils.str2long(transId));
                    } catch (NumberFormatException ex) {
                        LogManager.getLogger(CommCmDispGetTransactions.class).error("BadFormat: {}", transId);
                        throw ex;
                    }
                }
            }
        }

        CommCommandParams.CommCommandParamValue cleanup_param = getNamedParamValue(PARAM_CLEANUP);
        if (cleanup_param != null) {
            action_code = cleanup_param.getBooleanParam() ? ACTION_CODE_DO_CLEANUP : 0x00;
        }

        return this;
    }

    @Override
    public void prepareCommandHeader(CommHeader header) {
        header
            .setSeqNum(1)
            .setPackCount(1)
            .setCommandId(COMMAND_ID)
            .setActionCode(action_code)
            .setDestAddr(0)
            .setPackLen(getCommandParamsSize())
        ;
    }

    @Override
    public int getCommandParamsSize() {
        if (request_trans_ids == null) return 0;

        // Each id takes 4 bytes, so three ids give a 12-byte parameter block.
        return request_trans_ids.size() * 4;
    }

    @Override
    public void prepareCommandParams(byte[] packet_refs, int offset) {
        if (getCommandParamsSize() == 0) return;

        // each transaction id is sent as 4 bytes.
        OutputByteStream output = new OutputByteStream(getCommandParamsSize());
        for (Long transId : request_trans_ids) {
            output.put32bit(transId);
        }

        // The ids are built in a separate stream and then copied into packet_refs from offset on,
        // so the caller's buffer needs room for getCommandParamsSize bytes after offset.
        for (int i = 0; i < output.length(); i++) {
            packet_refs[offset + i] = output.getData()[i];
        }
    }

    @Override
    protected void parseResponse(byte[] packet_refs) throws WizePanelExceptions {
        // Earlier results are dropped first, so a rejected reply leaves an empty map rather than a
        // mix of old and new records.
        transactions.clear();

        // response must be a multiple of 17 bytes.
        if ((packet_refs.length % TransactionStatus.LEN) != 0) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET);
        }

        // A 34-byte reply, for example, is cut into two records, and each is copied into its own
        // array before TransactionStatus decodes it.
        for (int i = 0; i < packet_refs.length; i += TransactionStatus.LEN) {
            byte[] b = new byte[TransactionStatus.LEN];
            for (int j = 0; j < b.length; j++) {
                b[j] = packet_refs[i + j];
            }

            TransactionStatus t = new TransactionStatus(b);
            transactions.put(t.getId(), t);
        }
    }

    public Map<Long, TransactionStatus> getTransactions() {
        return transactions;
    }

    /**
     * Stores a record under the given id and replaces any record already held for that id.
     */
    public void addTransaction(long id, TransactionStatus transaction) {
        transactions.put(id, transaction);
    }

    public void setCleanUp() {
        action_code = ACTION_CODE_DO_CLEANUP;
    }

    @Override
    public String getResults() {
        StringBuilder s = new StringBuilder();

        // Cleanup mode prints only a notice. Otherwise the records are copied into a TreeMap so
        // they print in ascending id order, followed by the count.
        if (action_code == ACTION_CODE_DO_CLEANUP) {
            s.append("\nCleaned up.");
        } else {
            if (transactions.size() > 0) {
                Map<Long, TransactionStatus> sorted_trans = new TreeMap<>(transactions);

                for (TransactionStatus ts : sorted_trans.values()) {
                    s.append(ts.toStringPretty()).append("\n");
                }

                s.append("\n");
            }

            s.append("\nTransactions: ").append(transactions.size()).append("\n\n");
        }

        return s.toString();
    }

    @Override
    public String getCompactResults() {
        if (action_code == ACTION_CODE_DO_CLEANUP) {
            return "Cleaned up.";
        }

        StringBuilder s = new StringBuilder();

        s.append("\n#Entries: ").append(transactions.size()).append("\n\n");

        // The header columns have fixed widths that the dashed separator below matches, so a width
        // change must be made in both places.
        s.append(String.format("%1$-10s", "id"));
        s.append(String.format(" | %1$10s", "wpid"));
        s.append(String.format(" | %1$13s", "cmd"));
        s.append(String.format(" | %1$10s", "action"));
        s.append(String.format(" | %1$10s", "retrans"));
        s.append(String.format(" | %1$10s", "lifetime"));
        s.append(String.format(" | %1$10s", "finished"));
        s.append(String.format(" | %1$10s", "error"));
        s.append("\n");
        s.append("-----------+------------+---------------+------------+------------+------------+------------+------------\n");

        Map<Long, TransactionStatus> sorted_trans = new TreeMap<>(transactions);

        for (TransactionStatus ts : sorted_trans.values()) {
            String error_code_s = "";
            // A non-zero error code gets its name appended after the padded column; a zero code is
            // printed on its own.
            if (ts.errorCode() != 0) {
                error_code_s = " (" + WizePanelExceptions.getHardwareErrorCodesNameByNum(ts.errorCode()) + ")";
            }

            s.append(String.format("%1$-10s", ts.getId()));
            s.append(String.format(" | %1$-10s", ts.wpid()));
            s.append(String.format(" | %1$-13s", ts.command()));
            s.append(String.format(" | %1$-10s", ts.actionCode()));
            s.append(String.format(" | %1$-10s", ts.retransmissions()));
            s.append(String.format(" | %1$-10s", ts.lifetime()));
            s.append(String.format(" | %1$-10s", ts.isFinished() ? "Yes" : "No"));
            s.append(String.format(" | %1$-10s", ts.errorCode())).append(error_code_s);
            s.append("\n");
        }

        return s.toString();
    }

    @Override
    public String getCommandConfiguration() {
        // Describes the request as "cleanup", as the requested ids in brackets, or as "all" when
        // no ids were given.
        if (action_code == ACTION_CODE_DO_CLEANUP) {
            return PARAM_CLEANUP;
        } else {
            if (request_trans_ids.size() != 0) {
                return "[" + WpUtils.implode(", ", request_trans_ids) + "]";
            } {
                return "all";
            }
        }
    }
}
