/*
 * Builds the "senddata" command, which sends one file's bytes to a WizePanel addressed by its
 * numeric ID. The data comes either from a byte array that is copied at construction or from a
 * file path that is read lazily the first time the parameters are prepared. Before sending, on
 * systems other than Windows, a dispatcher version retriever is queried when one is available. A
 * version at or above the threshold sets the TCP window correction flag and pauses for five
 * seconds. The packet length placed in the header by getCommandParamsSize must equal the number of
 * bytes that copyCommandParamsFromFileBuf writes.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WpOsValidator;
import de.tordelia.wizepanel.core.WpVersionUtils;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.prot.basic.ICommDispVerRetriever;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CommCmWizePanelSendData extends ACommCommand {
  public static final boolean WP_RETRIEVE_VER_BEFORE_SEND = true;
  /**
   * Milliseconds that checkLinuxFixVersion sleeps after it finds a dispatcher version at or above
   * WP_FIRST_LINUX_FIX_VERSION.
   */
  public static final int WP_RETRIEVE_VER_BEFORE_SEND_PAUSE = 5000;
  
  /**
   * WP_FIRST_LINUX_FIX_VERSION is the lowest dispatcher version, compared through
   * WpVersionUtils.compare, that forces TCP window correction and the pause before sending.
   */
  private static final String
    WP_FIRST_LINUX_FIX_VERSION = "1.08",
  
    WIZE_PANEL_SEND_DATA_COMMAND_NAME = "senddata",
    
    WIZE_PANEL_SEND_DATA_COMMAND_HELP = ""
      + "        senddata - Send Data to WizePanel\n"
      + "            --command senddata --ip 192.168.1.209 --port 8000 --wpid 23020 --image 320x240_sw.bmp\n"
      + "            Send the Image 320x240_sw.bmp to the WizePanel with the ID 23020\n"
      + "              via the Dispatcher identified by the IP 192.168.1.209 and the port 8000.",
    
    WIZE_PANEL_SEND_DATA_PARAM_NAME_WPID = "wpid",
    WIZE_PANEL_SEND_DATA_PARAM_NAME_IMAGE = "image"
    
    ;
  
  /**
   * Command ID 10 goes into the header and is returned by getCommandId; the parameter size is not
   * fixed but is computed per file in getCommandParamsSize.
   */
  private static final byte
    WIZE_PANEL_SEND_DATA_COMMAND_ID = (byte)10,
    WIZE_PANEL_SEND_DATA_PARAMS_SIZE = (byte)0
    
    ;
  
  private int
    wizePanelID;

  private String
    PathToBmpFile;

  private File
    BmpFile;

  /**
   * Cached data to send. Null means it must still be read from BmpFile in prepareCommandParams;
   * initializeCommandParams and setPathToBmpFile reset it to null.
   */
  private byte[]
    FileBuf;

  /**
   * Only checkLinuxFixVersion sets this to true; it is reported through
   * mustForceTcpWindowCorrection.
   */
  private boolean
    forceTcpWindowCorrection = false;
    
  
  /**
   * The first two parameter bytes carry a data type code and a compression code, both chosen from
   * the file name extension in copyCommandParamsFromFileBuf.
   */
  private static final int
    PARAM_DATATYPE_UNKNOWN     = 0x00,
    PARAM_DATATYPE_IMAGE       = 0x01,
    PARAM_DATATYPE_PLACEHOLDERS= 0x02,
    PARAM_DATATYPE_TEMPLATE    = 0x03,
    PARAM_DATATYPE_FONT        = 0x04,
  
    PARAM_COMPRESSION_NONE     = 0x00,
    PARAM_COMPRESSION_ZIP      = 0x01,
    PARAM_COMPRESSION_PNG      = 0x02
  
  ;
  
  /**
   * Constructor <B><code>{@link CommCmWizePanelSendData}</code></B>.
   * <br/>
   * Construct Instance<br/>
   */
  public CommCmWizePanelSendData() {
    // Registers the wpid and image command-line parameters; initializeCommandParams later reads
    // them back under the same names.
    commandDescr = new CommCommandDescr(
      WIZE_PANEL_SEND_DATA_COMMAND_NAME,
      WIZE_PANEL_SEND_DATA_COMMAND_HELP
    ).addParam(
      WIZE_PANEL_SEND_DATA_PARAM_NAME_WPID,
      CommCommandParams.Types.STRING,
      WIZE_PANEL_SEND_DATA_PARAM_NAME_WPID,
      "ID (serial number) of WizePanel."
    ).addParam(
      WIZE_PANEL_SEND_DATA_PARAM_NAME_IMAGE,
      CommCommandParams.Types.STRING,
      WIZE_PANEL_SEND_DATA_PARAM_NAME_IMAGE,
      "Name of an Image to Send to WizePanel."
    );
    FileBuf = null;
  }
  
  /**
   * Constructor <B><code>{@link CommCmWizePanelSendData}</code></B>.
   * <br/>
   * Construct Instance with Parameter "WizePanel ID" and "Path to Bmp File"<br/>
   */
  public CommCmWizePanelSendData(int wizePanelID, String pathToBmpFile) {
    this.wizePanelID = wizePanelID;
    PathToBmpFile = pathToBmpFile;
    FileBuf = null;
    // Only the File handle is created here; the contents are read in prepareCommandParams.
    BmpFile = new File(PathToBmpFile);
  }
  
  /**
   * Constructor <B><code>{@link CommCmWizePanelSendData}</code></B>.
   * <br/>
   * Construct Instance with Parameter "WizePanel ID" and "Data of Bmp File"<br/>
   */
  public CommCmWizePanelSendData(int wizePanelID, byte[] fileData) {
    this.wizePanelID = wizePanelID;
    // The array is copied, so later changes by the caller don't affect the sent data; a null array
    // throws NullPointerException. BmpFile stays null, so the data is sent with an empty name and
    // with unknown type and no compression.
    FileBuf = new byte[fileData.length];
    System.arraycopy(fileData, 0, FileBuf, 0, fileData.length);
  } 

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public CommCmWizePanelSendData initializeCommandParams() {
    CommCommandParams.CommCommandParamValue value = getNamedParamValue(WIZE_PANEL_SEND_DATA_PARAM_NAME_WPID);
    if (value != null) {
      // The ID arrives as a string; non-numeric text throws NumberFormatException.
      wizePanelID = Integer.parseInt(value.getStringParam());
    }
    value = getNamedParamValue(WIZE_PANEL_SEND_DATA_PARAM_NAME_IMAGE);
    if (value != null) {
      PathToBmpFile = value.getStringParam();
    }
    // If the image parameter is absent, a path set earlier is kept and its File handle is rebuilt.
    if (PathToBmpFile != null) {
      BmpFile = new File(PathToBmpFile);
    }
    // Clearing the buffer forces a fresh read of the file on the next prepareCommandParams.
    FileBuf = null;
    return this;
  }

  /*
   * Retrieves the Dispatcher Version (not on Windows) before the data is sent
   */
  public boolean beforeExecuteComposite(
    String dstAddr
    ,int port
    ,CommSocketsOperations commSocketsOperations
  ) throws WizePanelExceptions {
    // On Windows no version is fetched, so the flag and pause stay untouched; either way the
    // method returns true and the send goes ahead.
    if (WpOsValidator.isWindows()) {
      // No Dispatcher Version retrieval on Windows
    } else {
      ICommDispVerRetriever verRetriever = getDispVersionRetriever();
      if (null != verRetriever) {
        // Without socket operations the retriever connects to dstAddr and port itself; otherwise
        // it reuses the given connection.
        if (null == commSocketsOperations) {
          verRetriever.retrieve(dstAddr, port);
        } else {
          verRetriever.retrieve(commSocketsOperations);
        }
        System.err.println(verRetriever.getVersion());
        // This may set forceTcpWindowCorrection and block for WP_RETRIEVE_VER_BEFORE_SEND_PAUSE
        // milliseconds.
        checkLinuxFixVersion(verRetriever.getVersion());
      }
    }
    return true;
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public boolean beforeExecute(CommSocketsOperations commSocketsOperations) throws WizePanelExceptions {
    // The socket variant passes a null address and port 0; beforeExecuteComposite then uses the
    // socket operations instead.
    return beforeExecuteComposite(null, 0, commSocketsOperations);
  }
  
  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public boolean beforeExecute(String dstAddr, int port) throws WizePanelExceptions {
    return beforeExecuteComposite(dstAddr, port, null);
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public boolean afterExecute(CommSocketsOperations commSocketsOperations) throws WizePanelExceptions {
    return true;
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public boolean afterExecute(String dstAddr, int port) throws WizePanelExceptions {
    return true;
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public boolean mustForceTcpWindowCorrection() {
    return forceTcpWindowCorrection;
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public int getCommandParamsSize() {
    int commParamsSize = 0;
    // One byte for type, one for compression and one for name length, then the name bytes and a
    // four-byte size. A 1000-byte file "a.bmp" gives 3 + 5 + 4 + 1000 = 1012. The name is encoded
    // with the default charset, the same as in copyCommandParamsFromFileBuf, so the counts match.
    commParamsSize = ((3 + (BmpFile == null ? "" : BmpFile.getName()).getBytes().length) + 4);
    if (FileBuf == null) {
      // Before the file has been read, its length on disk is used; a missing file or a directory
      // counts as 0.
      commParamsSize += getBmpFileLength();
    } else {
      commParamsSize += FileBuf.length;
    }
    return commParamsSize;
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public void prepareCommandHeader(CommHeader commHeader) {
    // The command is sent as a single packet with sequence 1, addressed to the panel ID, and the
    // caller must size commParams for the length computed here.
    commHeader
      .setSeqNum(1)
      .setPackCount((byte)1)
      .setCommandId(WIZE_PANEL_SEND_DATA_COMMAND_ID)
      .setDestAddr(wizePanelID)
      .setPackLen(getCommandParamsSize());
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public void prepareCommandParams(
    int[] commParams
    ,int offset
  ) throws WizePanelExceptions {
    if (FileBuf != null) {
      // FileBuf exists and can be send
      copyCommandParamsFromFileBuf(commParams, offset);
    } else {
      // Must create FileBuf first ...
      FileInputStream bmpFIS = null;
      // With neither a buffer nor a file, nothing is written into commParams.
      if (BmpFile != null) {
        try {
          // The buffer is sized from the file's current length; readFully throws EOFException, an
          // IOException, if fewer bytes can be read.
          FileBuf = new byte[(int)BmpFile.length()];
          bmpFIS = new FileInputStream(PathToBmpFile);

          new DataInputStream(bmpFIS).readFully(FileBuf);
          // Now copy into commParams
          copyCommandParamsFromFileBuf(commParams, offset);

        } catch (FileNotFoundException fnfEx) {
          // FileNotFoundException is caught before IOException because it is a subclass of
          // IOException; the message carries the path.
          throw new WizePanelExceptions(
            WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_FILE_NOT_FOUND_EXCEPTION
            ,PathToBmpFile
          );
        } catch (IOException ioEx) {
          throw new WizePanelExceptions(
            WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION
            ,ioEx.getMessage()
          );
        } finally {
          // The stream is closed in every case, and a close failure is reported with the same IO
          // error code.
          if (bmpFIS != null) {
            try {
              bmpFIS.close();
            } catch (IOException ioEx) {
                throw new WizePanelExceptions(
                  WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION
                  ,ioEx.getMessage()
                );
            }
          }
        }
      }
    }
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public boolean parseCommandResponse(int[] commParams) throws WizePanelExceptions  {
    // Default command parameter parsing only
    return super.parseCommandResponse(commParams);
  }

  /*
   * Interface <code>{@link ACommCommand}</code> Implementation
   */
  @Override
  public String printCommandResult() {
    // Adds a confirmation line after the base class result text.
    String commResult = super.printCommandResult() + "\n\n";
    commResult += "Data is sent to Dispatcher\n";
    return commResult;
  }

  public int getWizePanelID() {
    return wizePanelID;
  }

  public CommCmWizePanelSendData setWizePanelID(int wizePanelID) {
    this.wizePanelID = wizePanelID;
    return this;
  }

  public String getPathToBmpFile() {
    return PathToBmpFile;
  }

  public CommCmWizePanelSendData setPathToBmpFile(String pathToBmpFile) {
    this.PathToBmpFile = pathToBmpFile;
    // A null path also clears the File handle; the buffer is reset so the new file is read at the
    // next send.
    BmpFile = (pathToBmpFile == null) ? null : new File(pathToBmpFile);
    FileBuf = null;
    return this;
  }
  
  private int getBmpFileLength() {
    int fileLength = 0;
    if (BmpFile == null) {
      return fileLength;
    }
    // Missing files and directories yield length 0 rather than an error.
    if (!BmpFile.exists() | BmpFile.isDirectory()) {
      return fileLength;
    }
    fileLength = (int)BmpFile.length();
    return fileLength;
  }
  
  private void copyCommandParamsFromFileBuf(
    int[] commParams
    ,int offset
  ) {
    // The extension is matched in lowercase. ".png" gives an image with PNG compression. ".bmp",
    // ".gif" and ".jpg" give an image with no compression. ".zip" keeps the unknown type with ZIP
    // compression. Anything else, including an empty name, stays unknown with no compression.
    byte dataType = PARAM_DATATYPE_UNKNOWN;
    byte compressionType = PARAM_COMPRESSION_NONE;
    String dataName = (BmpFile == null) ? "" : BmpFile.getName();
    String dataNameLC = dataName.toLowerCase();

    if (dataNameLC.endsWith(".png")) {
      dataType = PARAM_DATATYPE_IMAGE;
      compressionType = PARAM_COMPRESSION_PNG;
    } else if(
      dataNameLC.endsWith(".bmp") ||
      dataNameLC.endsWith(".gif") ||
      dataNameLC.endsWith(".jpg")
    ) {
      dataType = PARAM_DATATYPE_IMAGE;
      compressionType = PARAM_COMPRESSION_NONE;
    } else if(
      dataNameLC.endsWith(".zip") 
    ) {
      compressionType = PARAM_COMPRESSION_ZIP;
    }

    // Copy Data to Command Params
    // ... byte: dataType PARAM_DATATYPE_IMAGE 
    // ...   bmp, png, gif or jpeg 
    commParams[offset++] = (dataType & 0xff);
    // ... byte: compressionType PARAM_COMPRESSION_NONE 
    // ...   raw data, ZIP or PNG compression 
    commParams[offset++] = (compressionType & 0xff);
    // ... byte: N File Name Length 
    // ...   only name, no path in front
    byte[] dataNameBytes = dataName.getBytes();
    // Only the bare file name is sent, without directories, and its length precedes the name
    // bytes.
    commParams[offset++] = (dataNameBytes.length & 0xff);
    // ... byte_array: N Characters of File Name 
    for (int i = 0; i < dataNameBytes.length; i++) {
      commParams[offset++] = (dataNameBytes[i] & 0xff);
    }
    // ... u32: M Size of File in Bytes (little endian)
    commParams[offset++] = (int)(FileBuf.length & 0xff);
    // The size is written little-endian: for 1000 (0x3E8) the bytes are 0xE8, 0x03, 0x00, 0x00.
    commParams[offset++] = (int)((FileBuf.length >> 8) & 0xff);
    commParams[offset++] = (int)((FileBuf.length >> 16) & 0xff);
    commParams[offset++] = (int)((FileBuf.length >> 24) & 0xff);
    // ... byte_array: M File Data 
    for (int i = 0; i < FileBuf.length; i++) {
      // Masking with 0xff turns Java's signed bytes into the values 0 to 255 in the int array.
      commParams[offset++] = (int)(FileBuf[i] & 0xff);
    }
  }
  
  /**
   * Method to check Linux Fix Version<br/>
   */
  public void checkLinuxFixVersion(String fixVersion) throws WizePanelExceptions {
    // A result of 0 or more means the dispatcher version is at or above "1.08". An interrupted
    // sleep is rethrown as the IO error code with the interruption message.
    if (WpVersionUtils.compare(fixVersion, WP_FIRST_LINUX_FIX_VERSION) >= 0) {
      forceTcpWindowCorrection = true;
      try {
        Thread.sleep(WP_RETRIEVE_VER_BEFORE_SEND_PAUSE);
      } catch (InterruptedException iEx) {
        throw new WizePanelExceptions (
          WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION
          ,iEx.getMessage()
        );
      }
    }
  }

  // ===========================================================================
  /**
   * Method to retrieve Command Id <B><code>{@link #WIZE_PANEL_SEND_DATA_COMMAND_ID}</code></B>
   * of the <B><code>{@link CommCmWizePanelSendData}</code></B> Class instance.
   * @return <B>byte</B> the Command Id parameter
   */
  @Override
  public byte getCommandId() {
    // Returns the same ID 10 that prepareCommandHeader writes into the header.
    return WIZE_PANEL_SEND_DATA_COMMAND_ID;
  }
  
  // ===========================================================================
	
}
