/*
 * Builds the Dispatcher command that sends an arbitrary payload to one WizePanel, framed by a
 * SendDataHeader holding the payload with its type and compression values. The payload comes from
 * a path or byte array at construction, from the file, type and compression parameters in
 * initializeCommandParams, or from importPayload, which splits received bytes back into header and
 * payload. getCommandParamsSize adds header and payload lengths, and prepareCommandHeader stores
 * that sum. prepareCommandParams writes the header, then the payload. On non-Windows hosts the
 * Dispatcher version is queried first, and versions 1.08 to 1.09 force TCP window correction after
 * a 5 second pause.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.prot.basic.ICommDispVerRetriever;
import de.tordelia.wizepanel.prot.basic.WpOsValidator;
import de.tordelia.wizepanel.prot.basic.WpVersionUtils;
import de.tordelia.wizepanel.prot.comm.types.SendDataHeader;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * Command sending data to the WizePanel via the Dispatcher
 */
public class CommCmWizePanelSendData extends ACommCommand {

    private static final int COMMAND_ID = 10;

    /**
     * Set only in checkLinuxFixVersion and never cleared, so once a matching version is seen
     * window correction stays forced for this object.
     */
    private boolean MustForceFixTcpWindow = false;

    private static final String COMMAND_NAME = "wp-data";
    private static final String COMMAND_DESC = "Send Data to WizePanel";
    private static final String COMMAND_HELP =
            "--command wp-data --ip 192.168.1.209 --port 8000 --wpid 23020 --image 320x240_sw.bmp\n" +
                    "            Send the Image 320x240_sw.bmp to the WizePanel with the ID 23020\n" +
                    "              via the Dispatcher identified by the IP 192.168.1.209 and the port 8000.";
    private static final String PARAM_NAME_WPID = "wpid";
    private static final String PARAM_NAME_FILE = "file";
    private static final String PARAM_NAME_TYPE = "type";
    private static final String PARAM_NAME_COMPRESSION = "compression";

    private int wizePanelID;
    /**
     * A single header object shared by all methods. getDataHeader and header return this same
     * instance, so callers change the command's own state.
     */
    private final SendDataHeader dheader = new SendDataHeader();

    /*
     * Default Constructor
     */
    public CommCmWizePanelSendData() {
        super(COMMAND_ID,
                CommCmWizePanelSendData.COMMAND_NAME,
                CommCmWizePanelSendData.COMMAND_DESC,
                CommCmWizePanelSendData.COMMAND_HELP);
        // The help text for type and compression lists every enum constant as "value: name",
        // joined with commas.
        List<String> types = new LinkedList<>();
        for (SendDataHeader.Type a : SendDataHeader.Type.values()){
            types.add(a.value + ": " + a.name());
        }
        List<String> compressions = new LinkedList<>();
        for (SendDataHeader.Compression c : SendDataHeader.Compression.values()){
            compressions.add(c.value + ": " + c.name());
        }
        commandDescr
            .addParam(CommCmWizePanelSendData.PARAM_NAME_WPID,
                      CommCommandParams.Types.STRING,
                      CommCmWizePanelSendData.PARAM_NAME_WPID,
                      "ID (serial number) of WizePanel.");
        commandDescr
            .addFileParam(CommCmWizePanelSendData.PARAM_NAME_FILE,
                      CommCommandParams.Types.STRING,
                      CommCmWizePanelSendData.PARAM_NAME_FILE,
                      "Name of the file to send to WizePanel.",
                      true);
        commandDescr
            .addParam(CommCmWizePanelSendData.PARAM_NAME_TYPE,
                      CommCommandParams.Types.INTEGER,
                      CommCmWizePanelSendData.PARAM_NAME_TYPE,
                        WpUtils.implode(", ", types));
        commandDescr
            .addParam(CommCmWizePanelSendData.PARAM_NAME_COMPRESSION,
                      CommCommandParams.Types.INTEGER,
                      CommCmWizePanelSendData.PARAM_NAME_COMPRESSION,
                        WpUtils.implode(", ", compressions));
    }

    /*
     * Constructor reading the payload from a file
     */
    public CommCmWizePanelSendData(int WizePanelID, String file) throws WizePanelExceptions {

        this();
        wizePanelID = WizePanelID;
        // Reading the payload from a path is the call that can raise WizePanelExceptions, which is
        // why this constructor declares it.
        dheader.setPayload(file);
    }

    /*
     *  Constructor taking the payload data directly
     */
    public CommCmWizePanelSendData(int WizePanelID, byte[] data) {

        this();
        wizePanelID = WizePanelID;
        dheader.setPayload(data);
    }

    // initialize command object with data
    @Override
    public CommCmWizePanelSendData initializeCommandParams() throws WizePanelExceptions {

        CommCommandParams.CommCommandParamValue vv = getNamedParamValue(CommCmWizePanelSendData.PARAM_NAME_WPID);

        if (vv != null) {
            // A non-numeric wpid makes parseInt throw NumberFormatException.
            wizePanelID = Integer.parseInt(vv.getStringParam());
        }

        // let's parse type of binary
        vv = getNamedParamValue(CommCmWizePanelSendData.PARAM_NAME_TYPE);
        if (vv != null) {
            // Type and compression are overwritten only when given; otherwise the header keeps its
            // earlier values.
            dheader.setType(vv.getIntParam());
        }

        // let's parse type of compression
        vv = getNamedParamValue(CommCmWizePanelSendData.PARAM_NAME_COMPRESSION);
        if (vv != null){
            dheader.setCompression(vv.getIntParam());
        }

        vv = getNamedParamValue(CommCmWizePanelSendData.PARAM_NAME_FILE);
        if (vv != null) {
            // A file parameter replaces any payload given to a constructor.
            dheader.setPayload(vv.getStringParam());
        }

        return this;
    }

    public boolean beforeExecuteComposite(String ip, int port, CommSocketsOperations ops) throws
            WizePanelExceptions {

        // Windows hosts skip the version query, so TCP window correction is never forced there.
        if (!WpOsValidator.isWindows()) {
            //retrieve version
            ICommDispVerRetriever vr = getDispVersionRetriever();
            if (null != vr) {
                // An existing socket is reused when ops is given; otherwise the retriever connects
                // by ip and port.
                if (null == ops) {
                    vr.retrieve(ip, port);
                } else {
                    vr.retrieve(ops);
                }
                checkLinuxFixVersion(vr.getVersion());
            }
        }
        // Always true: this hook never blocks execution; it can only delay it and set the window
        // flag.
        return true;
    }

    @Override
    public boolean beforeExecute(CommSocketsOperations ops) throws WizePanelExceptions{
        return beforeExecuteComposite(null, 0, ops);
    }

    @Override
    public boolean beforeExecute(String ip, int port) throws WizePanelExceptions {
        return beforeExecuteComposite(ip, port, null);
    }

    @Override
    public boolean afterExecute(CommSocketsOperations ops) throws WizePanelExceptions{
        return true;
    }

    @Override
    public boolean afterExecute(String ip, int port) throws WizePanelExceptions {
        return true;
    }

    @Override
    public boolean mustForceTcpWindowCorrection() {
        return MustForceFixTcpWindow;
    }

    @Override
    public int getCommandParamsSize() {
        // Size of the whole parameter block, the encoded header followed by the raw payload.
        return dheader.length() + dheader.payload_length();
    }

    @Override
    public void prepareCommandHeader(CommHeader commandHeader1) {
        commandHeader1.setSeqNum(1).setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setDestAddr(wizePanelID)
                .setPackLen(getCommandParamsSize());
    }

    @Override
    public void prepareCommandParams(byte[] b, int readOffset) throws WizePanelExceptions {
        // create writes the header from readOffset on and returns where the payload must begin. b
        // must hold getCommandParamsSize bytes from readOffset.
        int payload_offset = dheader.create(b, readOffset);
        System.arraycopy(dheader.payload(), 0, b, payload_offset, dheader.payload_length());
    }

    @Override
    public String getResults() {
        StringBuilder res = new StringBuilder();

        res.append("Data is sent to Dispatcher\n");
        // Needs the response header, so this is meaningful only after execution.
        res.append(this.getResponseHeader().getFormattedTransactionId()).append("\n");

        return res.toString();
    }

    public int getWizePanelID() {
        return wizePanelID;
    }

    public CommCmWizePanelSendData setWizePanelID(int wizePanelID) {
        this.wizePanelID = wizePanelID;
        return this;
    }

    public static final boolean WP_RETRIEVE_VER_BEFORE_SEND = true;
    public static final int WP_RETRIEVE_VER_BEFORE_SEND_PAUSE = 5000; // 5 sec

    private static final String WP_FIRST_LINUX_FIX_VERSION = "1.08";
    private static final String WP_LAST_LINUX_FIX_VERSION = "1.09";

    /**
     * Check the version is in Range WP_FIRST_LINUX_FIX_VERSION to WP_LAST_LINUX_FIX_VERSION.
     * If so, TCP window correction is forced and we pause for 5 sec.
     */
    public void checkLinuxFixVersion(String aWpVersion) throws WizePanelExceptions {
        // Inclusive at both ends, so 1.08 and 1.09 match; the ordering comes from WpVersionUtils.
        if(WpVersionUtils.compare(aWpVersion, WP_FIRST_LINUX_FIX_VERSION) >= 0
                && WpVersionUtils.compare(aWpVersion, WP_LAST_LINUX_FIX_VERSION) <= 0){
            MustForceFixTcpWindow = true;
            try {
                // Blocks the calling thread for 5000 ms; an interrupt becomes an IO-error
                // WizePanelExceptions.
                Thread.sleep(WP_RETRIEVE_VER_BEFORE_SEND_PAUSE);
            } catch (InterruptedException e) {
                throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION,
                        e.getMessage());
            }

        }

    }

    @Override
    public void importPayload(byte[] payload){
        // The inverse of prepareCommandParams: the header is parsed from the front and the rest
        // becomes the payload. The array must be at least as long as the parsed header, or the
        // negative size makes the array allocation throw NegativeArraySizeException.
        dheader.parse(payload);
        byte[] ff = new byte[payload.length - dheader.length()];
        System.arraycopy(payload, dheader.length(), ff, 0, ff.length);
        dheader.setPayload(ff);
    }

    public SendDataHeader getDataHeader(){
        return dheader;
    }

    @Override
    public String getCommandConfiguration() {

        final Map<String, Object> map = new LinkedHashMap<>();

        map.put("wpid", wizePanelID);
        // len counts the header as well as the payload.
        map.put("len", getCommandParamsSize());

        return PrettyPrinter.condensed(map);

    }

    public SendDataHeader header(){
        return this.dheader;
    }

    @Override
    public int preferredPayloadPacketSize(boolean useModulo) {
        // An empty payload falls back to the base class choice.
        if(this.dheader.payload_length() == 0){
            return super.preferredPayloadPacketSize(useModulo);
        }
        // useModulo fixes the size at 60,000. Otherwise it is the payload length / 250, rounded up
        // to a multiple of 5000, so any non-empty payload gets at least 5000. For example,
        // 2,000,000 bytes gives 8000, rounded up to 10,000, and 100 bytes gives 5000.
        if(useModulo){
            return 60_000;
        }

        // 1/250 of the payload length, rounded up to a multiple of 5000
        return ((int)Math.ceil(((double)this.dheader.payload_length())/250.0/5_000.0))*5_000;
    }
}
