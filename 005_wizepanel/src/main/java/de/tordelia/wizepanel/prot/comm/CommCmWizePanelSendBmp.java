package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpOsValidator;
import de.tordelia.wizepanel.core.WpVersionUtils;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.prot.basic.ICommDispVerRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Command sending a BMP image to the WizePanel
 *
 */
public class CommCmWizePanelSendBmp extends ACommCommand {

	public static final boolean WP_RETRIEVE_VER_BEFORE_SEND = true;

	/**
	 * The pause in milliseconds, 5000 being 5 seconds, that checkLinuxFixVersion waits before
	 * sending.
	 */
	public static final int WP_RETRIEVE_VER_BEFORE_SEND_PAUSE = 5000;

	/** First Dispatcher version that gets the TCP window correction on non-Windows systems */
	private static final String WP_FIRST_LINUX_FIX_VERSION = "1.08";

	/** WizePanel Send BMP command name */
	private static final String WIZE_PANEL_SEND_BMP_COMMAND_NAME = "sendimage";

	/** WizePanel Send BMP command help string */
	private static final String WIZE_PANEL_SEND_BMP_COMMAND_HELP =
		"        " + WIZE_PANEL_SEND_BMP_COMMAND_NAME + " - Send Image to WizePanel\n" +
		"            --command " + WIZE_PANEL_SEND_BMP_COMMAND_NAME + " --ip 192.168.1.209 --port 8000 --wpid 23020 --image 320x240_sw.bmp\n" +
		"            Send the Image 320x240_sw.bmp to the WizePanel with the ID 23020\n" +
		"              via the Dispatcher identified by the IP 192.168.1.209 and the port 8000.";

	/** WizePanel List Send BMP command parameter names */
	private static final String WIZE_PANEL_SEND_BMP_PARAM_NAME_WPID = "wpid";
	private static final String WIZE_PANEL_SEND_BMP_PARAM_NAME_IMAGE = "image";

	/** Parameters Send BMP constants */

	private static final byte WIZE_PANEL_SEND_BMP_COMMAND_ID = 9;

	private static final byte WIZE_PANEL_SEND_BMP_PARAMS_SIZE = 0;

	/** ID of the WizePanel (which is its serial number) */
	private int wizePanelID = 0;

	/** Full path to BMP file to be sent to WizePanel */
	private String PathToBmpFile;

	/** File to be sent to WizePanel */
	private File BmpFile;

	/** Buffer with the content of file to be sent to WizePanel */
	private byte[] FileBuf;

	/** Indicate to Sockets Operator to force TCP window size adjustment */
	private boolean forceTcpWindowCorrection = false;

	/** Parameterless constructor */
	public CommCmWizePanelSendBmp() {

		commandDescr = new CommCommandDescr(
				WIZE_PANEL_SEND_BMP_COMMAND_NAME, WIZE_PANEL_SEND_BMP_COMMAND_HELP)
			.addParam(WIZE_PANEL_SEND_BMP_PARAM_NAME_WPID, CommCommandParams.Types.STRING,
				WIZE_PANEL_SEND_BMP_PARAM_NAME_WPID,
				"ID (serial number) of WizePanel.")
			.addParam(WIZE_PANEL_SEND_BMP_PARAM_NAME_IMAGE, CommCommandParams.Types.STRING,
				WIZE_PANEL_SEND_BMP_PARAM_NAME_IMAGE,
				"Name of an Image to Send to WizePanel.");

		FileBuf = null;
	}

	/** Parameter-ful constructor */
	public CommCmWizePanelSendBmp(int id, String fileName) {

		wizePanelID = id;		
		PathToBmpFile = fileName;
		FileBuf = null;

		BmpFile = new File(PathToBmpFile);
	}

	/** Parameter-ful constructor */
	public CommCmWizePanelSendBmp(int id, byte[] bmpFileCont) {

		wizePanelID = id;		
		
		// The content is copied, so later changes to the caller's array do not alter what is sent.
		FileBuf = new byte[bmpFileCont.length];
		System.arraycopy(bmpFileCont, 0, FileBuf, 0, bmpFileCont.length);
	}

	@Override
	public byte getCommandId() {

		return WIZE_PANEL_SEND_BMP_COMMAND_ID;
	}

	@Override
	public CommCmWizePanelSendBmp initializeCommandParams() {

		CommCommandParams.CommCommandParamValue cpv = getNamedParamValue(
			WIZE_PANEL_SEND_BMP_PARAM_NAME_WPID);
		
		if (cpv != null) {
			
			wizePanelID = Integer.parseInt(cpv.getStringParam());
		}

		cpv = getNamedParamValue(
			WIZE_PANEL_SEND_BMP_PARAM_NAME_IMAGE);
		
		if (cpv != null) {
			
			PathToBmpFile = cpv.getStringParam();
		}

		// When a path is known, FileBuf is reset so that the file is read again from this path at send time.
		if (PathToBmpFile != null) {

			BmpFile = new File(PathToBmpFile);
			FileBuf = null;
		}

		return this;
	}

	@Override
	public boolean beforeExecute(CommSocketsOperations so) throws WizePanelExceptions {

		// Validators to check that this packet can be sent to the WizePanel

		return beforeExecuteComposite(null, 0, so);
	}

	@Override
	public boolean beforeExecute(String ip, int port) throws WizePanelExceptions {

		// Validators to check that this packet can be sent to the WizePanel

		return beforeExecuteComposite(ip, port, null);
	}

	/** Validators to check that this packet can be sent to the WizePanel */
	public boolean beforeExecuteComposite(String ip, int port, CommSocketsOperations so) throws WizePanelExceptions {

		// On non-Windows systems the Dispatcher version decides about the TCP window correction

		if (!WpOsValidator.isWindows()) {

			// Only on non-Windows systems does the Dispatcher version decide the TCP window flag.
			// The open socket is used when one is given; otherwise ip and port are used.
			ICommDispVerRetriever versionRetriever = getDispVersionRetriever();

			if (null != versionRetriever) {

				if (null == so) {

					versionRetriever.retrieve(ip, port);
				}
				else {

					versionRetriever.retrieve(so);
				}

				System.err.println(versionRetriever.getVersion());

				// Check version and turn flag on accordingly

				checkLinuxFixVersion(versionRetriever.getVersion());
			}
		}

		// Always true: these checks set the flag but never stop the send.
		return true;
	}

	@Override
	public boolean afterExecute(CommSocketsOperations so) throws WizePanelExceptions {

		return true;
	}

	@Override
	public boolean afterExecute(String ip, int port) throws WizePanelExceptions {

		return true;
	}

	@Override
	public boolean mustForceTcpWindowCorrection() {

		// Turn force TCP window adjustment on if necessary

		return forceTcpWindowCorrection;
	}

	@Override
	public int getCommandParamsSize() {
		
		// Without a buffer, the size is taken from the file on disk; a missing file or a directory
		// gives 0.
		if (FileBuf == null) {

			return getBmpFileLength();
		}
		else {

			return FileBuf.length;
		}
	}

	@Override
	public void prepareCommandHeader(CommHeader commHeader) {

		commHeader
			.setSeqNum(1)
			.setPackCount(1)
			.setCommandId(WIZE_PANEL_SEND_BMP_COMMAND_ID)
			.setDestAddr(wizePanelID)
			.setPackLen(getCommandParamsSize());
	}	

	@Override
	public void prepareCommandParams(int[] commParams, int size)
		throws WizePanelExceptions {

		if (FileBuf != null) {

			// Once filled, FileBuf is reused on later calls instead of reading the file again.
			copyCommandParamsFromFileBuf(commParams, size);
		}
		else {

			// Otherwise open the file and fill FileBuf with its content

			FileInputStream inputStream = null; 

			if (BmpFile != null) {
				try {

					// The buffer is sized from the file length at read time.
					FileBuf = new byte[(int) BmpFile.length()];
					inputStream = new FileInputStream(PathToBmpFile);

					inputStream.read(FileBuf);

					copyCommandParamsFromFileBuf(commParams, size);
				}
				catch (FileNotFoundException e) {
					throw new WizePanelExceptions(
						WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_FILE_NOT_FOUND_EXCEPTION, PathToBmpFile);
				}
				catch (IOException ioe) {
					throw new WizePanelExceptions(
						WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, ioe.getMessage());
				}
				finally  {

					// An exception thrown while closing replaces any exception already leaving the
					// try block.
					if (inputStream != null ) {

						try {

							inputStream.close();
						}
						catch (IOException ioe) {
							throw new WizePanelExceptions(
								WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, ioe.getMessage());
						}			
					}
				}
			}
		}
	}	

	@Override
	public boolean parseCommandResponse(int[] commResponse)
		throws WizePanelExceptions {
	
		return super.parseCommandResponse(commResponse);
	}

	@Override
	public String printCommandResult() {

		String res = super.printCommandResult() + "\n\n"; 

		res = res + "Image is sent to Dispatcher\n"; 

		return res;
	}

	/** Getter for the WizePanel ID */
	public int getWizePanelID() {
		return wizePanelID;
	}

	/** Setter for the WizePanel ID */
	public CommCmWizePanelSendBmp setWizePanelID(int wizePanelID) {
		this.wizePanelID = wizePanelID;
		return this;
	}

	/** Getter for the full path to file that will be sent to WizePanel */
	public String getPathToBmpFile() {
		return PathToBmpFile;
	}

	/** Setter for the full path to file that will be sent to WizePanel */
	public CommCmWizePanelSendBmp setPathToBmpFile(String pathToBmpFile) {
		PathToBmpFile = pathToBmpFile;
		BmpFile = (pathToBmpFile == null) ? null : new File(pathToBmpFile);
		FileBuf = null;
		return this;
	}

	/** Get file length */
	private int getBmpFileLength() {

		if (BmpFile == null) {

			return 0;
		}

		// A missing path and a directory both count as length 0.
		if (!BmpFile.exists() | BmpFile.isDirectory()) { 

			return 0;
		}

		return (int)BmpFile.length();
	}

	/** Copy content of file that will be sent to Dispatcher for the forwarding to WizePanel */
	private void copyCommandParamsFromFileBuf(int[] commParams, int size) {

		// Skip header

		int s = CommHeader.getHeaderSize(); 

		// File contains header with its size and size of the bitmap data

		for (int i=0; i < FileBuf.length; i++) {

			// The header slots are kept and each file byte is stored as 0 to 255 after them, so
			// commParams must hold header size plus FileBuf.length items.
			commParams[s + i] = (FileBuf[i] & 0xFF);
		}

		// Check payload size in BMP header and fix it if necessary

		long bmpHeader = commParams[s + 34] + ((commParams[s + 35] & 0xFFL) << 8);

		// In the BMP layout, offsets 18 to 21 are the width and 22 to 25 the height, both
		// little-endian. bmpHeader holds the low two bytes of the image-size field at offset 34.
		long bmpArea =
			commParams[s + 18]
			+ ((commParams[s + 19] & 0xFFL) << 8)
			+ ((commParams[s + 20] & 0xFFL) << 16)
			+ ((commParams[s + 21] & 0xFFL) << 24);

		long bmpHeight =
			(commParams[s + 22] & 0xFFL)
			+ ((commParams[s + 23] & 0xFFL) << 8)
			+ ((commParams[s + 24] & 0xFFL) << 16)
			+ ((commParams[s + 25] & 0xFFL) << 24);

		// The expected size is width times height over 8, one bit per pixel with no row padding.
		// For example, 320x240 gives 9600 (0x2580), which is stored as 0x80 at offset 34 and 0x25
		// at offset 35.
		if (bmpHeader != bmpHeight * bmpArea / 8) {

			bmpHeader = bmpHeight * bmpArea / 8;

			// Only the low two bytes are rewritten, so a size above 65535 keeps just its low 16
			// bits.
			commParams[s + 34] = (int) (bmpHeader & 0x000000FF);
			commParams[s + 35] = (int) ((bmpHeader >> 8) & 0x000000FF);
		}
	}

	/** Check version and turn forcing of correction on if necessary */
	public void checkLinuxFixVersion(String wizePVersion) throws WizePanelExceptions {

		// A result of 0 or more means the Dispatcher version is at or after
		// WP_FIRST_LINUX_FIX_VERSION.
		int res = WpVersionUtils.compare(wizePVersion, WP_FIRST_LINUX_FIX_VERSION);

		if (res >= 0) {

			forceTcpWindowCorrection = true;
			
			// The caller is blocked for 5 seconds, and only when the flag is set. An interruption
			// is turned into an IO-error WizePanelExceptions.
			try {
				// Pause after the version retrieval before sending

				java.lang.Thread.sleep(WP_RETRIEVE_VER_BEFORE_SEND_PAUSE);
			}
			catch (InterruptedException e) {

				throw new WizePanelExceptions(
					WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, e.getMessage());
			}
		}
	}
}
