/*
 * Fetches the dispatcher's settings with command 0x3d, sending only a header with no parameter
 * bytes. The whole reply is passed to SettingsType.from on the single data object. getResults
 * prints that object through its toString, while getSettings and getMaxWP hand it or one of its
 * fields to callers.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.comm.types.SettingsType;

public class CommCmDispGetSettings extends ACommCommand {
    private static final int COMMAND_ID = 0x3d;
    private static final String COMMAND_NAME = "disp-settings";
    private static final String COMMAND_DESC = "Get dispatcher settings - version 2.0+";
    private static final String COMMAND_HELP = "" +
            "--command disp-settings --ip 192.168.1.209 --port 8000";

    /**
     * Created once and reused for every request of this command object.
     */
    private final SettingsType data = new SettingsType();

    public CommCmDispGetSettings() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
    }

    @Override
    public CommCmDispGetSettings initializeCommandParams() {
        // Only the registered_wps list is reset here; the other fields of data are left untouched.
        data.registered_wps.clear();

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
        data.from(packet_refs);
    }

    @Override
    public String getResults() {
        return data.toString();
    }

    public int getMaxWP() {
        // Returns the field as the last parse left it, or as SettingsType starts out if no reply
        // has been parsed yet.
        return data.Maximum_Number_Registered_Panels;
    }

    public SettingsType getSettings() {
        return data;
    }
}
