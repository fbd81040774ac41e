/*
 * Shared base for commands that exchange lists of panel records with the dispatcher; the command
 * id, name and texts come from the subclass constructor. One ack value, set from the extended
 * parameter or by setExtended, is sent as the header's action code and also fixes the record size
 * at 19 bytes, or 21 when extended. prepareCommandParams writes panels added with addWizePanel as
 * request parameters. parseResponse decodes reply records of the same layout into that same list,
 * which getResults and getCompactResults sort and print.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.misc.InputByteStream;
import de.tordelia.wizepanel.core.misc.OutputByteStream;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.data.WizePanelItemType;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CommCmDispGetWizepanelsBase extends ACommCommand {
    // bytes of a basic response
    private static final byte RESP_DATA_BLOCK_SIZE = 19;
    // bytes of a extended response
    private static final byte RESP_DATA_BLOCK_SIZE_EXTENDED = 21;

    // Parameters
    private static final String PARAM_EXTENDED = "extended";

    // returned list of panels.
    private final List<WizePanelItemType> wizePanelList = new LinkedList<>();

    // internal ack
    private static final int ACK_EXTENDED = 0x01;
    /**
     * 0x00 means basic records and 0x01 extended ones. It must be the same when the request is
     * built and when the reply is parsed, because minPacketLength reads it at both times.
     */
    private int ack = 0x00;

    public CommCmDispGetWizepanelsBase(int id, String name, String description, String help) {
        super(id, name, description, help);

        commandDescr.addParam(PARAM_EXTENDED, CommCommandParams.Types.BOOLEAN, PARAM_EXTENDED, "Extended", false);

        // Make sure we wait at least for 30 seconds.
        setReadTimeout(30000);
    }

    public void setExtended(boolean val) {
        ack = val ? ACK_EXTENDED : 0x00;
    }

    @Override
    public CommCmDispGetWizepanelsBase initializeCommandParams() {
        // Because the list is cleared here, panels for the request must be added with addWizePanel
        // after initialization.
        wizePanelList.clear();

        CommCommandParams.CommCommandParamValue extended_param = getNamedParamValue(PARAM_EXTENDED);
        // The flag is always reset at this point and a missing parameter means basic mode, so a
        // setExtended call made before this step is lost.
        setExtended(extended_param != null && extended_param.getBooleanParam());

        return this;
    }

    @Override
    public int getCommandParamsSize() {
        // The request size grows with the queued panels: two panels in extended mode give 42
        // bytes, and an empty list sends none.
        return wizePanelList.size() * minPacketLength();
    }

    @Override
    public void prepareCommandHeader(CommHeader header) {
        header
            .setSeqNum(1)
            .setPackCount(1)
            .setCommandId(getId())
            .setActionCode(ack)
            .setDestAddr(0)
            .setPackLen(getCommandParamsSize())
        ;
    }

    @Override
    public void prepareCommandParams(byte[] packet_refs, int offset) {
        // Writes straight into the packet from offset, in the same field order parseResponse
        // reads: serial (4), lr_flags (1), good and bad counts (2 each), last seen (4), wakeup (2)
        // and two battery values (2 each), 19 bytes in all.
        final OutputByteStream os = new OutputByteStream(packet_refs, offset);

        for (WizePanelItemType wp : wizePanelList) {
            os.put32bit(wp.getSerialNo());
            os.put8bit((short)0); // lr_flags: always set to 0
            os.put16bit(wp.params().getGoodTransmissions()); // good_ta
            os.put16bit(wp.params().getBadTransmissions());  // bad_ta
            os.put32bit(wp.getLastSeen());
            // Wakeup is divided by 60 on the wire and multiplied back when parsed, so 600 goes out
            // as 10, while 90 goes out as 1 and comes back as 60.
            os.put16bit(wp.params().getWakeup() / 60);
            os.put16bit(0); // batPassive
            os.put16bit(0); // batActive

            // Extended records add the type byte and a zero pad byte, bringing a record to 21
            // bytes.
            if (ack == ACK_EXTENDED) {
                os.put8bit((short) wp.params().getType()); // Panel Type
                os.put8bit((short) 0); // pad byte
            }
        }
    }

    private int minPacketLength() {
        return ack == ACK_EXTENDED ? RESP_DATA_BLOCK_SIZE_EXTENDED : RESP_DATA_BLOCK_SIZE;
    }

    @Override
    protected void parseResponse(byte[] packet_refs) throws WizePanelExceptions {
        // In basic mode a 38-byte reply is two records, while 40 bytes is not a multiple of 19 and
        // is rejected.
        if ((packet_refs.length % minPacketLength()) != 0) {
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET);
        }

        InputByteStream is = new InputByteStream(packet_refs);
        // One timestamp is taken per reply, so every panel parsed from it gets the same update
        // time.
        Date dt = new Date();

        // The loop only counts records, while the stream moves through the fields. Parsed panels
        // are appended to whatever the list already holds.
        for (int i = 0; i < packet_refs.length; i += minPacketLength()) {
            WizePanelItemType wpi = new WizePanelItemType();

            wpi.setSerialNo((int) is.get32bit());
            wpi.params().setField(convert_fs(is.get8bit()));
            wpi.params().setGoodTransmissions(is.get16bit());
            wpi.params().setBadTransmissions(is.get16bit());
            wpi.setLastUpdate(dt);
            wpi.params().setLastSeen((int) is.get32bit());
            wpi.params().setWakeup(is.get16bit() * 60);
            wpi.params().setBatteryPassive(is.get16bit());
            wpi.params().setBatteryActive(is.get16bit());

            if (ack == ACK_EXTENDED) {
                wpi.setType(is.get8bit());
                // In extended replies the byte in the pad position is read as the dispatcher's
                // field strength.
                wpi.setDispatcherFieldStrength(convert_fs(is.get8bit()));
            }

            wizePanelList.add(wpi);
        }
    }

    public List<WizePanelItemType> getWizePanelList() {
        return wizePanelList;
    }

    public void addWizePanel(WizePanelItemType wp) {
        wizePanelList.add(wp);
    }

    @Override
    public String getResults() {
        StringBuilder s = new StringBuilder();

        // The list is sorted in place, so getWizePanelList returns it in sorted order afterwards.
        Collections.sort(wizePanelList);

        for (WizePanelItemType wp : wizePanelList) {
            Map<WizePanelItemType.WizePanelDescrTags, String> values = wp.toMap();
            // remove the extended-only fields
            if (ack != ACK_EXTENDED) {
                values.remove(WizePanelItemType.WizePanelDescrTags.WPF_TYPE);
                values.remove(WizePanelItemType.WizePanelDescrTags.WPF_DISPATCHER_FIELD_STRENGTH);
            }

            final String value = WpUtils.implode("", values.values());

            s.append(value).append("\n");
        }

        s.append("\nResult(s): ").append(wizePanelList.size());

        return s.toString();
    }

    @Override
    public String getCompactResults() {
        StringBuilder s = new StringBuilder();

        Collections.sort(wizePanelList);

        s.append("\n#Entries: ").append(wizePanelList.size()).append("\n\n");

        s.append(String.format("%1$-10s", "wpid"));
        // Extended mode adds a type column and a matching separator segment, so the header and
        // rows stay aligned.
        if (ack == ACK_EXTENDED) s.append(String.format(" | %1$9s", "type"));
        s.append(String.format(" | %1$10s", "lastseen"));
        s.append(String.format(" | %1$10s", "wakeup"));
        s.append(String.format(" | %1$10s", "field"));
        s.append(String.format(" | %1$10s", "good ta"));
        s.append(String.format(" | %1$10s", "bad ta"));
        s.append(String.format(" | %1$10s", "bat pas"));
        s.append(String.format(" | %1$10s", "bat act"));
        s.append(" |\n");
        if (ack == ACK_EXTENDED) s.append("-----------+");
        s.append("-----------+------------+------------+------------+------------+------------+------------+------------|\n");

        for (WizePanelItemType wpi : wizePanelList) {
            s.append(String.format("%1$-10s", wpi.getSerialNo()));
            if (ack == ACK_EXTENDED) s.append(String.format(" | %1$9s", wpi.getType()));
            s.append(String.format(" | %1$10s", wpi.getLastSeen()));
            s.append(String.format(" | %1$10s", wpi.params().getWakeup()));
            // The field column shows the panel's own value and the dispatcher's value joined by a
            // bar.
            s.append(String.format(" | %1$10s", wpi.params().getField() + "|" + wpi.getDispatcherFieldStrength()));
            s.append(String.format(" | %1$10s", wpi.params().getGoodTransmissions()));
            s.append(String.format(" | %1$10s", wpi.params().getBadTransmissions()));
            s.append(String.format(" | %1$10s", wpi.params().getBatteryPassive()));
            s.append(String.format(" | %1$10s", wpi.params().getBatteryActive()));
            s.append(" |\n");
        }

        return s.toString();
    }

    /**
     * Reads the unsigned byte as signed by treating 128 and above as negative, then halves it and
     * adds 10 - 84. For example, 100 gives 50 + 10 - 84 = -24, and 200 becomes -56, which gives
     * -28 + 10 - 84 = -102.
     */
    private int convert_fs(int field_strength) {
        // values of 128 and above are negative (signed byte)
        return field_strength < 128 ? (field_strength / 2) + 10 - 84 : ((field_strength - 256) / 2) + 10 - 84;
    }

    @Override
    public String getCommandConfiguration() {
        StringBuilder s = new StringBuilder();

        // Only extended mode is described; basic mode gives an empty string.
        if (ack == ACK_EXTENDED) {
            s.append("extended");
        }

        return s.toString();
    }
}
