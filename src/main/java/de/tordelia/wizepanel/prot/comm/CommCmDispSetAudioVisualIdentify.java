/*
 * Builds the command that sets how the dispatcher identifies itself: off, by sound, by light, or
 * both. Like the restart command it sends no parameter bytes, and the mode's code travels in the
 * header's action code. The mode can come from the parsed "mode" parameter, an int constructor, an
 * int setter or a Mode setter. The int paths only accept codes that match a constant and otherwise
 * keep the current mode.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

import java.util.LinkedList;
import java.util.List;

public class CommCmDispSetAudioVisualIdentify extends ACommCommand {


    /**
     * AUDIOVISUAL's code 3 is AUDIO's bit 1 combined with VISUAL's bit 2.
     */
    public enum Mode {
        OFF(0x00),
        AUDIO(0x01),
        VISUAL(0x02),
        AUDIOVISUAL(0x03),
        ;
        public final int ack;

        Mode(final int ack) {
            this.ack = ack;
        }
    }

    /**
     * COMMAND ID
     */
    private static final int COMMAND_ID = 0x02;

    /**
     * COMMAND NAME
     */
    private static final String COMMAND_NAME = "disp-ident";

    /**
     * COMMAND DESCRIPTION
     */
    private static final String COMMAND_DESC = "Set Audio/Visual Identifying of Dispatcher";

    /**
     * COMMAND HELP
     */
    private static final String COMMAND_HELP
            = "--command setdispident --ip 192.168.1.209 --port 8000 --mode 1\n"
            + "            Sets Identifying Mode of the Dispatcher with the IP 192.168.1.209 and the port 8000 to Audio";

    /**
     * Parameter size
     */
    private static final byte PARAMS_SIZE = 0;
    /**
     * Param Name
     */
    private static final String PARAM_NAME_MODE = "mode";
    /**
     * Command param mode
     */
    private Mode mode = Mode.OFF;

    /**
     * Constructs a CommCmDispSetAudioVisualIdentify.
     */
    public CommCmDispSetAudioVisualIdentify() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
        List<String> modes = new LinkedList<String>();
        for (Mode m : Mode.values()) {
            modes.add(String.valueOf(m.ack) + ": " + m.name());
        }
        // Help entries are joined with a single space here, for example "0: OFF 1: AUDIO 2: VISUAL
        // 3: AUDIOVISUAL".
        commandDescr.addParam(PARAM_NAME_MODE, CommCommandParams.Types.INTEGER, "mode", WpUtils.implode(" ", modes));
    }

    /**
     * Runs the no-argument constructor first so the parameter description is registered, then
     * applies the code. An unknown code leaves OFF.
     */
    public CommCmDispSetAudioVisualIdentify(final int mode) {
        this();
        this.setCommandIdentifyMode(mode);
    }

    @Override
    public CommCmDispSetAudioVisualIdentify initializeCommandParams() {
        CommCommandParams.CommCommandParamValue p = getNamedParamValue(PARAM_NAME_MODE);
        if (p != null) {
            // Goes through the same lookup as the int setter, so --mode 7 silently keeps the
            // earlier mode.
            this.setCommandIdentifyMode(p.getIntParam());
        }
        return this;
    }


    @Override
    public int getCommandParamsSize() {
        return PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(final CommHeader ch) {
        // The packet length is 0 because the header's action code carries the mode.
        ch.setSeqNum(1)
                .setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setActionCode(mode.ack)
                .setDestAddr(0)
                .setPackLen(getCommandParamsSize());
    }

    @Override
    public void prepareCommandParams(final byte[] params, final int offset) {
        // nothing
    }

    @Override
    public String getResults() {
        return "" + "New Identify Mode is set" + "\n";
    }

    /**
     * Returns the numeric code, for example 3 for AUDIOVISUAL, not the enum.
     */
    public int getCommandIdentifyMode() {
        return mode.ack;
    }

    /**
     * Assigns directly with no lookup, so a null argument is stored as is.
     */
    public void setMode(final Mode mode) {
        this.mode = mode;
    }

    /**
     * Returns at the first match. If nothing matches, the loop ends and the field stays unchanged.
     */
    public void setCommandIdentifyMode(final int mode) {
        for (Mode m : Mode.values()) {
            if (m.ack == mode) {
                this.mode = m;
                return;
            }
        }
    }

    /**
     * Checks if a given mode is valid
     *
     * @param mode a mode
     * @return true, if valid
     */
    public static boolean isValidMode(final int mode) {
        // Uses the same match as the setter, so callers can check a code before passing it. For
        // example, 2 gives true and 4 gives false.
        for (Mode m : Mode.values()) {
            if (m.ack == mode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCommandConfiguration() {
        // Unlike the other commands, it returns only the bare constant name, for example "VISUAL".
        return mode.name();
    }
}
