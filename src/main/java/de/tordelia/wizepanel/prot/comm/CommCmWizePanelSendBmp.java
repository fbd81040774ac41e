/*
 * Builds the Dispatcher command that carries a BMP image to one WizePanel, taking the bytes from a
 * file path or from a byte array copied at construction. Values come from the constructors, the
 * setters or initializeCommandParams, which reads the wpid and image parameters.
 * getCommandParamsSize sizes the packet from the cached buffer or, before the file is read, from
 * the file length, and prepareCommandHeader stores that size. prepareCommandParams loads the file
 * once into FileBuf, copies it out and patches the BMP image-size field. On non-Windows hosts
 * beforeExecute first queries the Dispatcher version, and versions 1.08 to 1.09 force TCP window
 * correction after a 5 second pause.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.PrettyPrinter;
import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.prot.basic.ICommDispVerRetriever;
import de.tordelia.wizepanel.prot.basic.WpOsValidator;
import de.tordelia.wizepanel.prot.basic.WpVersionUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Command sending an image to the WizePanel via the Dispatcher
 */
public class CommCmWizePanelSendBmp extends ACommCommand {

    /**
     * Command identifier handed to the base constructor and written into the header by
     * prepareCommandHeader.
     */
    private static final int COMMAND_ID = 9;

    private static final String COMMAND_NAME = "wp-image";
    private static final String COMMAND_DESC = "Send Image to WizePanel";
    private static final String COMMAND_HELP =
            "--command wp-image --ip 192.168.1.209 --port 8000 --wpid 23020 --image 320x240_sw.bmp\n" +
                    "            Send the Image 320x240_sw.bmp to the WizePanel with the ID 23020\n" +
                    "              via the Dispatcher identified by the IP 192.168.1.209 and the port 8000.";
    private static final String PARAM_NAME_WPID = "wpid";
    private static final String PARAM_NAME_IMAGE = "image";
    private static final byte PARAMS_SIZE = 0;

    /**
     * Destination address for the header, filled by a constructor, setWizePanelID or the wpid
     * parameter.
     */
    private int wizePanelID;
    /**
     * Path, file handle and cached bytes of the image. Once FileBuf is non-null it is what gets
     * sent and sized. While it is null, the file behind BmpFile is used instead, and every change
     * of path resets it to null.
     */
    private String PathToBmpFile;
    private File BmpFile;
    private byte[] FileBuf;
    /**
     * Set only by checkLinuxFixVersion and never cleared, so one matching version check keeps
     * window correction on for the life of this object.
     */
    private boolean MustForceFixTcpWindow = false;

    /*
     * Default Constructor
     */
    public CommCmWizePanelSendBmp() {
        super(COMMAND_ID,
                CommCmWizePanelSendBmp.COMMAND_NAME,
                CommCmWizePanelSendBmp.COMMAND_DESC,
                CommCmWizePanelSendBmp.COMMAND_HELP);

        commandDescr
            .addParam(CommCmWizePanelSendBmp.PARAM_NAME_WPID,
                      CommCommandParams.Types.STRING,
                      CommCmWizePanelSendBmp.PARAM_NAME_WPID, "ID (serial number) of WizePanel.");
        commandDescr
            .addFileParam(CommCmWizePanelSendBmp.PARAM_NAME_IMAGE,
                      CommCommandParams.Types.STRING,
                      CommCmWizePanelSendBmp.PARAM_NAME_IMAGE, "Name of a BMP file to send to WizePanel.",
                      true);
        // partially initializing object
        FileBuf = null;

        // Every other constructor reaches this line through this(), so all instances get this read
        // timeout.
        this.setReadTimeout(30000);

    }

    /*
     * Constructor reading the image from a file
     */
    public CommCmWizePanelSendBmp(int WizePanelID, String ReadFromFile) {

        this();
        wizePanelID = WizePanelID;
        PathToBmpFile = ReadFromFile;
        FileBuf = null;

        // File handle used to determine the image length
        BmpFile = new File(PathToBmpFile);
    }

    /*
     *  Constructor taking the image data directly
     */
    public CommCmWizePanelSendBmp(int WizePanelID, byte[] data) {

        this();
        wizePanelID = WizePanelID;
        // The array is copied, so later changes by the caller do not reach the sent image; a null
        // array fails here with NullPointerException.
        FileBuf = new byte[data.length];
        System.arraycopy(data, 0, FileBuf, 0, data.length);
    }

    // initialize command object with data
    @Override
    public CommCmWizePanelSendBmp initializeCommandParams() {

        CommCommandParams.CommCommandParamValue vv = getNamedParamValue(CommCmWizePanelSendBmp.PARAM_NAME_WPID);

        if (vv != null) {
            // A wpid that is not a decimal integer makes parseInt throw NumberFormatException; a
            // missing parameter keeps the current ID.
            wizePanelID = Integer.parseInt(vv.getStringParam());
        }

        vv = getNamedParamValue(CommCmWizePanelSendBmp.PARAM_NAME_IMAGE);
        if (vv != null) {
            PathToBmpFile = vv.getStringParam();
        }

        // File handle used to determine the image length. Without a path the bytes passed to the
        // byte-array constructor are kept.
        if (PathToBmpFile != null) {
            BmpFile = new File(PathToBmpFile);

            // Dropping the buffer makes prepareCommandParams read the file again.
            FileBuf = null;
        }

        return this;
    }

    public boolean beforeExecuteComposite(String ip, int port, CommSocketsOperations ops) throws
            WizePanelExceptions {

        // Windows hosts skip the version query and never force TCP window correction.
        if (!WpOsValidator.isWindows()) {
            //retrieve version
            ICommDispVerRetriever vr = getDispVersionRetriever();
            // Without a retriever the version check is skipped and the send goes ahead unchanged.
            if (null != vr) {
                // An open socket (ops) is reused when given; otherwise the retriever connects on
                // its own by ip and port.
                if (null == ops) {
                    vr.retrieve(ip, port);
                } else {
                    vr.retrieve(ops);
                }
                checkLinuxFixVersion(vr.getVersion());
            }
        }
        // Always returns true, so this hook never stops execution; problems surface only as
        // WizePanelExceptions from the retriever or the pause.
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
        // Before prepareCommandParams has loaded the file, the size comes from the file length,
        // and no file, a missing file or a directory gives 0. After loading, the buffer length is
        // used.
        if (FileBuf == null) {
            return getBmpFileLength();
        }
        return FileBuf.length;
    }

    @Override
    public void prepareCommandHeader(CommHeader commandHeader1) {
        // The whole image goes as one logical packet, sequence 1 of 1, with the length from
        // getCommandParamsSize.
        commandHeader1.setSeqNum(1).setPackCount(1)
                .setCommandId(COMMAND_ID)
                .setDestAddr(wizePanelID)
                .setPackLen(getCommandParamsSize());
    }

    @Override
    public void prepareCommandParams(byte[] b, int readOffset) throws WizePanelExceptions {

        // A buffer already present, from the byte-array constructor or an earlier call, is reused,
        // so the file is read at most once per path.
        if (FileBuf != null) {
            copyCommandParamsFromFileBuf(b, readOffset);
        } else if (BmpFile != null) {
            try (FileInputStream ff = new FileInputStream(PathToBmpFile)) {
                // The buffer is sized from the file length, and readFully throws EOFException, an
                // IOException, if the stream ends before it is full.
                FileBuf = new byte[(int)BmpFile.length()];
                new DataInputStream(ff).readFully(FileBuf);
                copyCommandParamsFromFileBuf(b, readOffset);
            } catch (FileNotFoundException fnfe) {
                throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_FILE_NOT_FOUND_EXCEPTION,
                        PathToBmpFile);
            } catch (IOException ioe) {
                throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION,
                        ioe.getMessage());
            }
        }
    }

    @Override
    public String getResults() {
        String res = "";

        res += "Image is sent to Dispatcher\n";
        // Relies on a response header, so this is meaningful only after the command has been
        // executed.
        res += this.getResponseHeader().getFormattedTransactionId() + "\n";

        return res;
    }

    public int getWizePanelID() {
        return wizePanelID;
    }

    public CommCmWizePanelSendBmp setWizePanelID(int wizePanelID) {
        this.wizePanelID = wizePanelID;
        return this;
    }

    public String getPathToBmpFile() {
        return PathToBmpFile;
    }

    public CommCmWizePanelSendBmp setPathToBmpFile(String pathToBmpFile) {
        PathToBmpFile = pathToBmpFile;
        // Keeps BmpFile in step with the path and drops the cached bytes, so the next
        // prepareCommandParams reads the new file.
        BmpFile = (pathToBmpFile == null) ? null : new File(pathToBmpFile);
        FileBuf = null;
        return this;
    }

    // determine length of BMP File
    private int getBmpFileLength() {
        if (BmpFile == null)
            return 0;
        // Returns 0 for a missing path or a directory; otherwise the long file length is cast to
        // int.
        if (!BmpFile.exists() | BmpFile.isDirectory())
            return 0;
        return (int)BmpFile.length();
    }

    /**
     * Precondition: b must have room for FileBuf.length bytes from readOffset, otherwise the loop
     * throws ArrayIndexOutOfBoundsException.
     */
    private void copyCommandParamsFromFileBuf(byte[] b, int readOffset) {
        int i;

        for (i = 0; i < FileBuf.length; i++) {
            b[readOffset + i] = (byte) (FileBuf[i] & 0xff);
        }

        // Header fields are read back from b at BMP offsets relative to readOffset. Width is the
        // 4-byte little-endian value at 18 and height the one at 22. Only the low 16 bits of the
        // image size at 34 are taken.
        long bfSize = ((b[readOffset + 34] & 0xffL) |
                (((b[readOffset + 35]) & 0xffL) << 8));
        long width = ((b[readOffset + 18] & 0xffL) |
                (((b[readOffset + 19]) & 0xffL) << 8) |
                (((b[readOffset + 20]) & 0xffL) << 16) |
                (((b[readOffset + 21]) & 0xffL) << 24));
        long height = ((b[readOffset + 22] & 0xffL) |
                (((b[readOffset + 23]) & 0xffL) << 8) |
                (((b[readOffset + 24]) & 0xffL) << 16) |
                (((b[readOffset + 25]) & 0xffL) << 24));

        // Rewrite the image size field when it doesn't match width * height / 8
        if (bfSize != ((height * width) / 8)) {
            long newSize = ((height * width) / 8);

            // Only two bytes are written, little-endian. 9600 = 0x2580 puts 0x80 at offset 34 and
            // 0x25 at offset 35, while bytes 36 and 37 keep their value.
            b[readOffset + 34] = (byte) (newSize & 0xff);
            b[readOffset + 35] = (byte) ((newSize >> 8) & 0xff);
        }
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
        // Both bounds are inclusive, so 1.08 and 1.09 both match; the ordering itself comes from
        // WpVersionUtils.
        if(WpVersionUtils.compare(aWpVersion, WP_FIRST_LINUX_FIX_VERSION) >= 0
                && WpVersionUtils.compare(aWpVersion, WP_LAST_LINUX_FIX_VERSION) <= 0){
            MustForceFixTcpWindow = true;
            try {
                // Thread.sleep takes milliseconds, so the sending thread blocks for 5 seconds; an
                // interrupt is turned into an IO-error WizePanelExceptions.
                Thread.sleep(WP_RETRIEVE_VER_BEFORE_SEND_PAUSE);
            } catch (InterruptedException e) {
                throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION,
                        e.getMessage());
            }

        }

    }

    @Override
    public int preferredPayloadPacketSize(boolean useModulo) {
        // Fixed at 10,000 whatever useModulo is, unlike the data command, which scales with its
        // payload.
        return 10_000;
    }

    @Override
    public String getCommandConfiguration() {

        final Map<String, Object> map = new LinkedHashMap<>();

        map.put("wpid", wizePanelID);
        // Computing len may query the file system when the image has not been loaded yet.
        map.put("len", getCommandParamsSize());

        return PrettyPrinter.condensed(map);
    }
}
