/*
 * Builds a command that turns the dispatcher's UDP info feature on or off. It reads two optional
 * boolean flags, on and off, and folds them into one action code that the header carries, with no
 * parameter bytes. A code of -1 means neither flag was set, and prepareCommandParams rejects that
 * with an argument error. The reply body is ignored, and the command is marked as allowed over
 * UDP.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

public class CommCmDispUDPInfoSettings extends ACommCommand {

    /**
     * Command ID
     */
    private static final int COMMAND_ID = 0x32;

    /**
     * Command Name
     */
    private static final String COMMAND_NAME = "disp-udp-info";

    /**
     * Command Description
     */
    private static final String COMMAND_DESC = "Enables/disables UDP info command - version 2.0+";

    /**
     * Command help
     */
    private static final String COMMAND_HELP
            = "--command disp-udp-info --ip 192.168.1.209 --port 8000\n";



    private static final String PARAM_ON = "on";
    private static final String PARAM_OFF = "off";

    /**
     * Action codes written into the header.
     */
    private static final int ACTION_CODE_OFF = 0;
    private static final int ACTION_CODE_ON = 1;
    /**
     * The value -1 is a sentinel for "no choice made". prepareCommandParams checks it.
     */
    private int action_code = -1;

    public CommCmDispUDPInfoSettings() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
        commandDescr.addParam(PARAM_ON, CommCommandParams.Types.BOOLEAN, "on", "Enable", false);
        commandDescr.addParam(PARAM_OFF, CommCommandParams.Types.BOOLEAN, "off", "Disable", false);
        setUDPAllowed(true);
    }

    /**
     * The off check runs after on, so if both flags are true the result is ACTION_CODE_OFF. A flag
     * that is present but false changes nothing.
     */
    @Override
    public ACommCommand initializeCommandParams() {
        CommCommandParams.CommCommandParamValue p = getNamedParamValue(PARAM_ON);
        if(p != null && p.getBooleanParam()) {
            this.action_code = ACTION_CODE_ON;
        }
        p = getNamedParamValue(PARAM_OFF);
        if(p != null && p.getBooleanParam()) {
            this.action_code = ACTION_CODE_OFF;
        }
        return this;
    }

    @Override
    public void prepareCommandHeader(final CommHeader ch) {
        // The action code is copied as is, so if neither flag was set the header receives -1.
        ch.setSeqNum(1)
                .setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setActionCode(action_code)
                .setDestAddr(0)
                .setPackLen(getCommandParamsSize());
    }

    @Override
    public int getCommandParamsSize() {
        return 0;
    }

    @Override
    public void prepareCommandParams(final byte[] params, final int offset) throws WizePanelExceptions {
        // Throws when neither flag enabled a choice, so a command without --on or --off fails
        // here.
        if(this.action_code == -1) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_ARGS_ERROR_ID_NO_ARGS, "Need at least --on or --off");
        }
    }

    /**
     * The reply carries nothing this command uses, so it is not parsed.
     */
    @Override
    protected void parseResponse(byte[] bytes) throws WizePanelExceptions {
        // nothing
    }

    @Override
    public String getResults() {
        return "Transmitted to dispatcher";
    }

    @Override
    public String getCommandConfiguration() {
        // Anything other than ACTION_CODE_ON, including the unset -1, is reported as "off".
        return this.action_code == ACTION_CODE_ON ? "on" : "off";
    }
}
