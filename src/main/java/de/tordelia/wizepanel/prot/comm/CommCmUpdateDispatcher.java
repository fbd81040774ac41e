/*
 * Uploads a firmware image to a dispatcher as a composite command. The image bytes come from the
 * byte-array constructor or from the "file" parameter, which initializeCommandParams reads whole,
 * and they form this command's payload. beforeExecute first sends a
 * CommCmUpdateDispatcherInitialPacket announcing the image length and the chunk size from
 * preferredPayloadPacketSize, either over a given socket or to an IP and port. afterExecute only
 * prints a success line. Progress text goes to out, which the no-argument constructor sets to
 * System.out.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommProtocol;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CommCmUpdateDispatcher extends CommCmUpdateDispatcherBase
{
  /**
   * Null until set by the byte-array constructor or initializeCommandParams; getCommandParamsSize,
   * send_init and preferredPayloadPacketSize all read its length.
   */
  private byte[] file_data = null;

  public CommCmUpdateDispatcher()
  {
    out = System.out;
  }

  public CommCmUpdateDispatcher( byte[] bytes )
  {
    file_data = bytes;
  }

  public ACommCommand initializeCommandParams() throws WizePanelExceptions
  {
    CommCommandParams.CommCommandParamValue pv = getNamedParamValue("file");

    if (pv != null)
    {
      File file = new File(pv.getStringParam());
      // The buffer is sized from the file length cast to int, and a single read call fills it.
      file_data = new byte[(int) file.length()];

      try (FileInputStream infile = new FileInputStream(file)) {
        infile.read(file_data);
      } catch (FileNotFoundException ex) {
        // A missing file is reported with its absolute path, and other read errors with the
        // exception message.
        throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_FILE_NOT_FOUND_EXCEPTION, file.getAbsolutePath());
      } catch (IOException ex) {
        throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, ex.getMessage());
      }
    }

    return this;
  }

  public void prepareCommandHeader(CommHeader header)
  {
    header.setSeqNum(1).setPackCount(1).setCommandId(COMMAND_ID).setDestAddr(0)
         .setPackLen(getCommandParamsSize());
  }

  @Override
  public int getCommandParamsSize()
  {
    // The payload is the whole image, so the announced length equals the image size.
    return file_data.length;
  }

  @Override
  public void prepareCommandParams(byte[] buf, int offset)
     throws WizePanelExceptions
  {
    // A null image is reported as an illegal-argument error before any byte is copied.
    if( file_data == null )
      throw new WizePanelExceptions( WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_ILLEGAL_ARGUMENT_EXCEPTION );

     // The caller's buffer must hold at least offset + file_data.length bytes.
     for (int i = 0; i < file_data.length; ++i) {
        buf[offset + i] = file_data[i];
     }
  }

  @Override
  public boolean beforeExecute( CommSocketsOperations socket )
      throws WizePanelExceptions
  {
    // Both beforeExecute overloads end in beforeExecuteComposite; a null socket selects the
    // IP/port path.
    return this.beforeExecuteComposite(null, 0, socket);
  }

  @Override
  public boolean beforeExecute( String targetIP, int targetPort )
     throws WizePanelExceptions
  {
    return this.beforeExecuteComposite(targetIP, targetPort, null);
  }

  public boolean beforeExecuteComposite(String targetIP, int targetPort, CommSocketsOperations socket)
      throws WizePanelExceptions
  {
    if( out!= null)
       out.println("Now uploading new firmware, this may take several minutes...");

    if ( null == socket ) {
      return send_init(targetIP, targetPort);
    }

    // Send initial packet and response packet
    return send_init(socket);
  }

  public boolean send_init(CommSocketsOperations socket)
      throws WizePanelExceptions
  {
    // The initial packet carries the image length and the non-UDP chunk size computed from the
    // same image.
    CommCmUpdateDispatcherInitialPacket packet = new CommCmUpdateDispatcherInitialPacket(file_data.length,
        preferredPayloadPacketSize(false));

    try
    {
      CommProtocol proto = new CommProtocol(false);

      if( proto.sendCommand(socket, packet) == false )
      {
        return false;
      }
    }
    catch (WizePanelExceptions ex)
    {
      // Exceptions from sendCommand pass through unchanged, and a false result is returned as
      // false.
      throw ex;
    }
    return true;
  }

  public boolean send_init(String targetIP, int targetPort)
      throws WizePanelExceptions
  {
    CommCmUpdateDispatcherInitialPacket packet = new CommCmUpdateDispatcherInitialPacket(file_data.length,
        preferredPayloadPacketSize(false));

    CommProtocol proto = new CommProtocol(false);

    if (proto.sendCommand(targetIP, targetPort, packet) == false)
    {
      return false;
    }

    return true;
  }

  @Override
  public boolean afterExecute( CommSocketsOperations socket )
      throws WizePanelExceptions
  {
    return after_execute();
  }

  public boolean afterExecute(String targetIP, int targetPort)
      throws WizePanelExceptions
  {
    return after_execute();
  }

  /**
   * Both afterExecute overloads end here, and the result is always true.
   */
  private boolean after_execute()
  {
    if( out!= null)
       out.println("Upload successful. Dispatcher is now updating and rebooting.");
    return true;
  }

  public String getResults()
  {
    return "";
  }

  @Override
  public int preferredPayloadPacketSize( boolean forUdpSend )
  {
   // UDP payload size must not be bigger than a 16bit number
    if( forUdpSend )
      return 60000;

    // Split the file into about 250 packets, rounded up to a multiple of 5000 bytes
    return (int) Math.ceil((double) file_data.length / (double) 250 / (double) 5000) * 5000;
  }
}
