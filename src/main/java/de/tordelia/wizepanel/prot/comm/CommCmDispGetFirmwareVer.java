/*
 * Asks the dispatcher for its firmware version with command 0x27, sending only a header with no
 * parameter bytes and waiting up to one second for the reply. The reply bytes are taken as the
 * version text, one character per byte, and getResults returns that text followed by a newline.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommHeader;

// Get Version of Dispatcher Firmware
public class CommCmDispGetFirmwareVer extends ACommCommand {
    private static final int COMMAND_ID = 0x27;
    public static final String WP_DEFAULT_DISPATCHER_FIRMWARE_VER = "1.07";

    // Specifics for this Command
    private static final String COMMAND_NAME = "disp-version";
    private static final String COMMAND_DESC = "Get Version of Dispatcher Firmware";
    private static final String COMMAND_HELP = "" +
            "--command disp-version --ip 192.168.1.209 --port 8000\n" +
            "            Get Firmware Version of Dispatcher\n" +
            "              identified by the IP 192.168.1.209 and the port 8000.";
    private static final byte DISP_GET_FIRMWARE_VER_PARAMS_SIZE = 0;

    // Response of the dispatcher
    private String dispFirmwareVer = "";

    public CommCmDispGetFirmwareVer() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);

        setReadTimeout(1000);
    }

    @Override
    public CommCmDispGetFirmwareVer initializeCommandParams() {
        // parseResponse appends to this string, so it must be reset before each request or
        // versions from several replies would run together.
        dispFirmwareVer = "";
        return this;
    }

    @Override
    public int getCommandParamsSize() {
        return DISP_GET_FIRMWARE_VER_PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(CommHeader header) {
        header.setSeqNum(1)
                .setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setDestAddr(0)
                .setPackLen(getCommandParamsSize());
    }

    // This Command does NOT have any Params
    @Override
    public void prepareCommandParams(byte[] packet_refs, int offset) {
    }

    @Override
    protected void parseResponse(byte[] packet_refs) throws WizePanelExceptions {

        // Each byte is masked to 0..255 and cast to a char, so 0x31 becomes '1'. No length byte or
        // terminator is read, so the whole payload becomes the text.
        for (int i = 0; i < packet_refs.length; i++) dispFirmwareVer += (char) (packet_refs[i] & 0xff);
    }

    public String getDispFirmwareVer() {
        return dispFirmwareVer;
    }

    @Override
    public String getResults() {
        String res = "";

        // An empty version gives an empty result rather than a blank line.
        if (!dispFirmwareVer.isEmpty()) res += dispFirmwareVer + "\n";

        return res;
    }
}
