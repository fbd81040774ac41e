/*
 * Sends the first packet of the dispatcher firmware upload. Its 4-byte payload holds the image
 * length, and its header uses sequence number 0 and a packet count covering the whole transfer. It
 * is built from the image length and the chunk size and sets a read timeout of 30000 for its
 * reply.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.misc.OutputByteStream;
import de.tordelia.wizepanel.prot.basic.CommHeader;

public class CommCmUpdateDispatcherInitialPacket extends CommCmUpdateDispatcherBase
{
  private final int file_length;
  private final int packet_len;

  public CommCmUpdateDispatcherInitialPacket( int len, int packet_len )
  {
    this.file_length = len;
    this.packet_len = packet_len;
    setReadTimeout(30000);
  }

  @Override
  public ACommCommand initializeCommandParams()
  {
    // Returns null instead of this, because all values come from the constructor.
    return null;
  }

  @Override
  public void prepareCommandHeader( CommHeader header )
  {
    // The four length bytes are counted with the image, e.g. a 10000-byte image gives 10004, and
    // getNumberOfPackets splits that by packet_len.
    int payload_length = 4 + file_length;
    int num_pages = getNumberOfPackets(payload_length, packet_len);

    // Sequence 0 matches getFirstSequenceNumber.
    header.setSeqNum(0).setPackCount(num_pages).setCommandId(COMMAND_ID).setDestAddr(0)
         .setPackLen(getCommandParamsSize());
  }

  @Override
  public int getCommandParamsSize()
  {
    return 4;
  }

  @Override
  public void prepareCommandParams( byte[] buf, int offset )
      throws WizePanelExceptions
  {
    // put32bit writes the length as one 32-bit value in the byte order OutputByteStream uses, and
    // then ou.length() bytes are copied to buf at offset.
    OutputByteStream ou = new OutputByteStream( getCommandParamsSize() );

    ou.put32bit(file_length);

    for( int i = 0 ; i < ou.length() ; i++ )
    {
      buf[offset+i] = ou.getData()[i];
    }
  }

  /**
   * Get the command sequence number for the first packet of a composite command.
   *
   * @return int
   */
  public int getFirstSequenceNumber()
  {
    return 0;
  }

  public String getResults()
  {
    return "";
  }
}
