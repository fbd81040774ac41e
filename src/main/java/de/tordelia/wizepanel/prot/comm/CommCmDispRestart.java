/*
 * Builds the dispatcher restart command, which sends no parameter bytes and puts the whole request
 * in the header. The optional mode parameter picks which part to restart, and its numeric code
 * becomes the header's action code. initializeCommandParams turns the parsed mode number into a
 * Mode, and prepareCommandHeader later reads that Mode. The command is marked as allowed over UDP.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

import java.util.LinkedList;
import java.util.List;

public class CommCmDispRestart extends ACommCommand {

    /**
     * Restart targets. Each ack value is both the number the user passes as --mode and the action
     * code written into the header.
     */
    private enum Mode {
        ALL(0),
        ETHERNET(1),
        RADIO(2),
        ;
        public final int ack;

        Mode(final int ack) {
            this.ack = ack;
        }
    }

    /**
     * COMMAND ID
     */
    private static final int COMMAND_ID = 0x2C;

    /**
     * COMMAND NAME
     */
    private static final String COMMAND_NAME = "disp-restart";

    /**
     * COMMAND DESCRIPTION
     */
    private static final String COMMAND_DESC = "Restarts the dispatcher";

    /**
     * COMMAND HELP
     */
    private static final String COMMAND_HELP
            = "--command disp-restart --ip 192.168.1.209 --port 8000\n"
            + "            Restart Dispatcher\n"
            + "              identified by the IP 192.168.1.209 and the port 8000.";

    private static final byte DISP_RESTART_PARAMS_SIZE = 0;


    private static final String PARAM_MODE = "mode";

    /**
     * Stays ALL, so action code 0, unless a mode number that matches a constant is given.
     */
    private Mode mode = Mode.ALL;

    /**
     * Constructs a CommCmDispRestart object.
     */
    public CommCmDispRestart() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
        List<String> modes = new LinkedList<String>();
        for (Mode m : Mode.values()) {
            // Builds help entries such as "0: ALL", joined with ", " into the parameter's
            // description.
            modes.add(String.valueOf(m.ack) + ": " + m.name());
        }
        commandDescr.addParam(PARAM_MODE, CommCommandParams.Types.INTEGER, "mode", WpUtils.implode(", ", modes), false);
        setUDPAllowed(true);
    }

    @Override
    public ACommCommand initializeCommandParams() {
        // A missing parameter leaves the current mode unchanged.
        CommCommandParams.CommCommandParamValue p = this.getNamedParamValue(PARAM_MODE);
        if (p != null) {
            // A linear match on ack. For example, 2 selects RADIO, while 5 matches nothing and
            // keeps the previous mode (ALL by default) without an error.
            for (Mode m : Mode.values()) {
                if (m.ack == p.getIntParam()) {
                    mode = m;
                    break;
                }
            }
        }
        return this;
    }

    @Override
    public int getCommandParamsSize() {
        return DISP_RESTART_PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(final CommHeader ch) {
        // No payload follows, so the packet length is 0 and the mode goes only into the action
        // code.
        ch.setSeqNum(1)
                .setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setActionCode(mode.ack)
                .setDestAddr(0)
                .setPackLen(this.getCommandParamsSize());
    }

    @Override
    public void prepareCommandParams(final byte[] params, final int offset) {

    }

    @Override
    public String getResults() {
        return "" + "Restart Command is sent to Dispatcher" + "\n";
    }

    @Override
    public String getCommandConfiguration() {
        // Reports the constant name, for example "mode=RADIO", not the number.
        return PARAM_MODE + "=" + mode.name();
    }
}
