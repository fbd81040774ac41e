/*
 * Reads or clears the dispatcher's error log with command 0x40, carrying the cleanup choice only
 * in the header's action code and sending no parameter bytes. initializeCommandParams empties the
 * error list and sets action_code from the optional cleanup parameter. prepareCommandHeader then
 * copies that code into the header, so the choice must be made before the header is built.
 * parseResponse reads the reply as a run of length-prefixed records into the errors list, and
 * getResults prints them as a tab-separated table, or only a confirmation when cleanup was
 * requested.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.misc.InputByteStream;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.comm.types.ErrorEntry;

import java.util.LinkedList;
import java.util.List;

public class CommCmDispGetErrors extends ACommCommand {
    private static final int COMMAND_ID = 0x40;
    private static final String COMMAND_NAME = "disp-errors";
    private static final String COMMAND_DESC = "Get dispatcher errors - version 2.0+";
    private static final String COMMAND_HELP = "" +
            "--command disp-errors --ip 192.168.1.209 --port 8000";

    /**
     * Filled by parseResponse in reply order and emptied both by initializeCommandParams and by a
     * failed parse.
     */
    private final List<ErrorEntry> errors = new LinkedList<>();

    private static final String PARAM_CLEANUP = "cleanup";
    /**
     * Action codes sent in the header: 0x00 reads the log and 0xFF requests cleanup.
     */
    private static final int ACTION_CODE_READ_CLEANUP = 0x00;
    private static final int ACTION_CODE_DO_CLEANUP = 0xFF;

    /**
     * Defaults to a plain read.
     */
    private int action_code = ACTION_CODE_READ_CLEANUP;

    public CommCmDispGetErrors() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);

        // add all possible parameter types.
        commandDescr.addParam(PARAM_CLEANUP, CommCommandParams.Types.BOOLEAN, PARAM_CLEANUP, "Do cleanup", false);

        // Make sure we wait at least for 30 seconds.
        setReadTimeout(30000);
    }

    @Override
    public ACommCommand initializeCommandParams() {
        errors.clear();

        CommCommandParams.CommCommandParamValue cleanup_param = getNamedParamValue(PARAM_CLEANUP);
        // Only a present parameter changes the code, so a value set earlier through doCleanup
        // survives when the parameter is absent.
        if (cleanup_param != null) {
            action_code = cleanup_param.getBooleanParam() ? ACTION_CODE_DO_CLEANUP : ACTION_CODE_READ_CLEANUP;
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
            .setActionCode(action_code)
            .setDestAddr(0)
            .setPackLen(getCommandParamsSize())
        ;
    }

    @Override
    public void prepareCommandParams(byte[] packet_refs, int offset) {
        // we don't have any command params.
    }

    @Override
    protected void parseResponse(byte[] packet_refs) throws WizePanelExceptions {
        try {
            // Each record is a length byte, a task id byte, a 4-byte timer, a level byte and the
            // message, and the length counts those 7 leading bytes too. A record with length 12
            // therefore carries a 5-character message.
            InputByteStream is = new InputByteStream(packet_refs);

            // read entries until the buffer is empty.
            while (is.bytesAvailable() > 0) {
                // read the first byte, which is the data length.
                short data_len = is.get8bit();

                // read task id of 1 byte length.
                short task_id = is.get8bit();

                // read timer ts of 4 bytes length.
                long timer = is.get32bit();

                // read level of 1 byte length.
                short level = is.get8bit();

                // read msg of (data_len - 7)
                String msg = is.getString(data_len - 7);

                errors.add(new ErrorEntry(task_id, timer, level, msg));
            }
        } catch (IndexOutOfBoundsException ex) {
            // Any IndexOutOfBoundsException while reading also drops the entries already parsed,
            // so no partial list is left before the corrupted-packet error is raised.
            errors.clear();

            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET);
        }
    }

    @Override
    public String getResults() {
        StringBuilder s = new StringBuilder();

        // In cleanup mode only a confirmation is returned, whatever the reply contained.
        if (action_code == ACTION_CODE_DO_CLEANUP) {
            s.append("Error log cleared.");
        } else {
            s.append("Errors: ").append(errors.size()).append("\n\n");

            if (errors.size() != 0) {
                s.append("Task\tTime\tLevel\tMessage\n");

                for (ErrorEntry e : errors) {
                    s.append(String.format("%d\t", e.getTaskNr()));
                    s.append(String.format("%d\t", e.getRuntimeSecs()));
                    s.append(String.format("%d\t", e.getLevel()));
                    s.append(e.getMsg()).append("\n");
                }
            }
        }

        return s.toString();
    }

    public List<ErrorEntry> getErrors() {
        return errors;
    }

    /**
     * Sets the action without going through the parameter list; call it before the header is
     * prepared, because action_code is read there.
     */
    public void doCleanup(boolean cleanup) {
        if (cleanup == true) {
            action_code = ACTION_CODE_DO_CLEANUP;
        } else {
            action_code = ACTION_CODE_READ_CLEANUP;
        }
    }

    @Override
    public String getCommandConfiguration() {
        // Gives "cleanup" for a cleanup request and an empty string for a plain read.
        if (action_code == ACTION_CODE_DO_CLEANUP) {
            return PARAM_CLEANUP;
        }

        return "";
    }
}
