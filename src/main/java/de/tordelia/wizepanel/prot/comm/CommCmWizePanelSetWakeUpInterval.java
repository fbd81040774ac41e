/*
 * Builds the Dispatcher command that sets a WizePanel's wake-up interval in minutes, sent as a
 * two-byte parameter block to the panel named by wpid. Values come from the two-argument
 * constructor or from initializeCommandParams reading the wpid and wakeup parameters.
 * prepareCommandHeader then takes the packet size from PARAMS_SIZE, and prepareCommandParams
 * encodes the interval.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Command setting a new wake-up interval of the WizePanel via the Dispatcher
 */
public class CommCmWizePanelSetWakeUpInterval extends ACommCommand {

    private static final int COMMAND_ID = 7;

    private static final String COMMAND_NAME = "wp-wakeup";
    private static final String COMMAND_DESC = "Set New Wakeup Time of WizePanel";
    private static final String COMMAND_HELP =
            "--command wp-wakeup --ip 192.168.1.209 --port 8000 --wpid 23020 --wakeup 2\n" +
                    "            Set the Wakeup Time to 2 minutes for the WizePanel with the ID 23020\n" +
                    "              via the Dispatcher identified by the IP 192.168.1.209 and the port 8000.";
    /**
     * Fixed length of the block written by prepareCommandParams; getCommandParamsSize returns it
     * and the header uses it as the pack length.
     */
    private static final byte PARAMS_SIZE = 2;
    private static final String PARAM_NAME_WPID = "wpid";
    private static final String PARAM_NAME_WAKE_UP = "wakeup";

    private int wizePanelID;
    /**
     * Interval in minutes; only its low 16 bits reach the panel.
     */
    private int newWakeUpIntervalMins;

    /*
     * Default Constructor
     */

    public CommCmWizePanelSetWakeUpInterval() {
        super(COMMAND_ID,
                CommCmWizePanelSetWakeUpInterval.COMMAND_NAME,
                CommCmWizePanelSetWakeUpInterval.COMMAND_DESC,
                CommCmWizePanelSetWakeUpInterval.COMMAND_HELP);

        commandDescr
            .addParam(CommCmWizePanelSetWakeUpInterval.PARAM_NAME_WPID,
                      CommCommandParams.Types.STRING,
                      CommCmWizePanelSetWakeUpInterval.PARAM_NAME_WPID, "ID (serial number) of WizePanel.")
            .addParam(CommCmWizePanelSetWakeUpInterval.PARAM_NAME_WAKE_UP,
                      CommCommandParams.Types.INTEGER,
                      CommCmWizePanelSetWakeUpInterval.PARAM_NAME_WAKE_UP, "WakeUp Time (in minutes) of the WizePanel.");
    }

    /*
     * Constructor suitable for General Use
     */
    public CommCmWizePanelSetWakeUpInterval(int WizePanelID, int newWakeUpInterval) {

        this();
        wizePanelID = WizePanelID;
        newWakeUpIntervalMins = newWakeUpInterval;
    }

    // initialize command object with data
    @Override
    public CommCmWizePanelSetWakeUpInterval initializeCommandParams() {

        CommCommandParams.CommCommandParamValue vv = getNamedParamValue(CommCmWizePanelSetWakeUpInterval.PARAM_NAME_WPID);

        if (vv != null) {
            // A non-numeric wpid makes parseInt throw NumberFormatException; missing parameters
            // leave the current values in place.
            wizePanelID = Integer.parseInt(vv.getStringParam());
        }

        vv = getNamedParamValue(CommCmWizePanelSetWakeUpInterval.PARAM_NAME_WAKE_UP);

        if (vv != null) {
            newWakeUpIntervalMins = vv.getIntParam();
        }

        return this;
    }

    @Override
    public int getCommandParamsSize() {
        return PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(CommHeader commandHeader1) {
        commandHeader1.setSeqNum(1).setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setDestAddr(wizePanelID)
                .setPackLen(getCommandParamsSize());
    }

    @Override
    public void prepareCommandParams(byte[] b, int readOffset) {
        // Little-endian 16-bit value: 2 minutes gives 0x02, 0x00 and 300 minutes gives 0x2C, 0x01.
        // Anything above 65535 keeps only its low 16 bits, so 65536 is sent as 0.
        b[readOffset] = (byte)(newWakeUpIntervalMins & 0xff);
        b[readOffset + 1] = (byte)((newWakeUpIntervalMins >> 8) & 0xff);
    }

    @Override
    public String getResults() {

        StringBuilder res = new StringBuilder();

        res.append("New Wake-Up Interval Setting is transferred\n");
        // Reads the response header, so this is meaningful only after execution.
        res.append(this.getResponseHeader().getFormattedTransactionId()).append("\n");

        return res.toString();
    }

    @Override
    public String getCommandConfiguration() {

        final Map<String, Object> map = new LinkedHashMap<>();

        map.put("wpid", wizePanelID);
        // Reports the interval as stored, before any cut to 16 bits.
        map.put("wakeup", newWakeUpIntervalMins);

        return PrettyPrinter.condensed(map);
    }
}
