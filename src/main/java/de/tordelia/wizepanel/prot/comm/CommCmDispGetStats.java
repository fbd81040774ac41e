/*
 * Fetches dispatcher statistics with command 0x3e, sending only a header with no parameter bytes
 * and waiting up to 30 seconds for the reply. The reply is parsed into one StatsEntry by its from
 * method, and getResults and getStats both read that same object.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.comm.types.StatsEntry;

public class CommCmDispGetStats extends ACommCommand {
    private static final int COMMAND_ID = 0x3e;
    private static final String COMMAND_NAME = "disp-stats";
    private static final String COMMAND_DESC = "Get dispatcher statistics - version 2.0+";
    private static final String COMMAND_HELP = "" +
            "--command getdispstats --ip 192.168.1.209 --port 8000";

    /**
     * Created once and reused for every request; initializeCommandParams does not reset it, so
     * what it holds between requests depends on StatsEntry.from.
     */
    private final StatsEntry data = new StatsEntry();

    public CommCmDispGetStats() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);

        // this command does NOT have any params.

        // Make sure we wait at least for 30 seconds.
        setReadTimeout(30000);
    }

    @Override
    public CommCmDispGetStats initializeCommandParams() {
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
                .setPackLen(getCommandParamsSize())
        ;
    }

    @Override
    public void prepareCommandParams(byte[] packet_refs, int offset) {
        // we don't have any command params.
    }

    @Override
    protected void parseResponse(byte[] packet_refs) throws WizePanelExceptions {
        // The whole payload is passed to StatsEntry with no length check at this level.
        data.from(packet_refs);
    }

    @Override
    public String getResults() {
        return data.toString();
    }

    public StatsEntry getStats() {
        return data;
    }
}
