package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.comm.CommCmDispDummy;

import org.apache.log4j.Logger;

/**
 * @class CommProtocol
 * @brief Agent Communication protocol implementation class
 */
public class CommProtocol {

  /**
   * Total attempts, not extra ones: one send plus up to three repeats.
   */
  public static final int WP_SEND_COMMAND_REPEAT_NUM = 4;
  private static final boolean WP_TCP_WINDOW_CORRECTION_SUPPORT = true;

  /**
   * Pause before each repeat and before the dummy command.
   */
  private static final int COMM_PROTOCOL_SEND_BYTES_SLEEP_TIME_MS = 1000;

  boolean sendAsUrgentData = false;
  
  private static final Logger m_logger = Logger.getLogger(CommProtocol.class);
  
  /**
   * Builds the Message out of the Command object
   * 
   * @param cmd
   * @return
   * @throws WizePanelExceptions
   */
  public static int[] buildMessage(ACommCommand cmd) throws WizePanelExceptions {
    CommHeader header = new CommHeader();
    // Header takes the first 18 elements and the command parameters follow.
    int message[] = new int[ CommHeader.getHeaderSize() + cmd.getCommandParamsSize()];
    // Fill header
    cmd.prepareCommandHeader(header);
    header.buildHeader(message);
    // Fill "real" params
    cmd.prepareCommandParams(message, CommHeader.getHeaderSize());
    return message;
  }

  /**
   * Send command to the GUI
   * 
   * @param guiIP    - GUI's IP address
   * @param guiPort  - GUI's Port
   * @param socket   - Connected Socket descriptor
   * @param cmd      - Command to send
   * @return - true if any retries were useful or false otherwise
   * @throws WizePanelExceptions
   */
  private boolean sendCommandComposite(String guiIP, int guiPort, CommSocketsOperations socket, ACommCommand cmd) throws WizePanelExceptions {
    
    int countRetries = 0;

    // Build the message to send
    int[] message = buildMessage(cmd);
    
    WizePanelExceptions thrownExc = null;

    int[] receivedMessage = null;
    
    // DestAddr rebuilt from header bytes 5..8, little-endian as buildHeader writes them; used only
    // for logging.
    int destAddr = ((message[8] & 0xff) << 24) | ((message[7] & 0xff) << 16) | ((message[6] & 0xff) << 8) | ((message[5] & 0xff) << 0); 

    m_logger.debug("comm.prot.SENDING to " + destAddr);
    
    // Send command as long as it is required
    while(countRetries < CommProtocol.WP_SEND_COMMAND_REPEAT_NUM) {
      // No pause before the first attempt; an interrupt during the pause keeps the interrupt status
      // and ends the retries.
      if(0 != countRetries) {
        try { Thread.sleep(CommProtocol.COMM_PROTOCOL_SEND_BYTES_SLEEP_TIME_MS); } catch(InterruptedException exc) { Thread.currentThread().interrupt(); break; }
      }
      try {
        // Null socket means a new connection for every attempt; a supplied socket is reused by all
        // attempts.
        if(null == socket) {
          receivedMessage = sendPacket(message, guiIP, guiPort, cmd);
        }
        else {
          receivedMessage = sendPacket(message, socket);
        }
        m_logger.debug("comm.prot.SEND: " + destAddr + "(#" + (countRetries + 1) + ")");
        boolean parseResult = parseResponse(receivedMessage, cmd, "" + destAddr);
        m_logger.debug("comm.prot.SEND:RETURN: " + destAddr + " > " + parseResult);
        // parseResponse either returns true or throws, so the first attempt that does not throw
        // ends the loop.
        return parseResult;
      }
      catch(WizePanelExceptions e) {
        // Only WizePanelExceptions are retried; any other exception leaves at once.
        thrownExc = e;
        m_logger.debug("comm.prot.SEND:EXCEPTION: " + destAddr + "(#" + (countRetries + 1) + ")");
        countRetries++;
      }
    }
    m_logger.debug("comm.prot.SEND:ERROR: " + destAddr);
    // Each pass that got here threw, so the last exception is rethrown after the final attempt.
    if(null != thrownExc) {
      throw thrownExc;
    }
    return false;
  }

  /**
   * Send command to the GUI by allocating socket inside
   * 
   * @param guiIP    - GUI's IP address
   * @param guiPort  - GUI's Port
   * @param cmd      - Command to send
   * @return - true if any retries were useful or false otherwise
   * @throws WizePanelExceptions
   */
  public boolean sendCommand(String guiIP, int guiPort, ACommCommand cmd) throws WizePanelExceptions {
    return sendCommandComposite(guiIP, guiPort, null, cmd);
  }

  /**
   * Send command to the GUI by socket outside
   * 
   * @param socket   - CommSocketOperations descriptor
   * @param cmd      - Command to send
   * @return - true if any retries were useful or false otherwise
   * @throws WizePanelExceptions
   */
  public boolean sendCommand(CommSocketsOperations socket, ACommCommand cmd) throws WizePanelExceptions {
    return sendCommandComposite(null, 0, socket, cmd);
  }

  /**
   * Receives and UDP Message with corresponding Command
   * 
   * @param hostPort - host port we expect UDP message from
   * @param udpTimeout - UDP timeout
   * @param cmd - Command 
   * @return true - in case of UDP Message successfully send to respective Command
   */
  public boolean receiveUdpCommand(int hostPort, int udpTimeout, ACommCommand cmd) throws WizePanelExceptions {
    // Every call uses a new CommSocketsOperations; the UDP reply goes through the same checks as a
    // TCP response.
    CommSocketsOperations socket = new CommSocketsOperations();
    int[] receivedMessage = socket.receiveUdpMSG(hostPort, udpTimeout);
    return parseResponse(receivedMessage, cmd, "udp");
  }

  /**
   * Send Packet by allocating the Socket internally
   * 
   * @param message - Message to send
   * @param guiIP - GUI IP
   * @param guiPort - GUI Port
   * @return
   * @throws WizePanelExceptions
   */
  private int[] sendPacket(int[] message, String guiIP, int guiPort, ACommCommand cmd) throws WizePanelExceptions {
    CommSocketsOperations socket = new CommSocketsOperations();
    int[] receivedMessage = null;
    try {
      // If the connection fails, null is returned and parseResponse throws NO_RESPONSE for
      // commands that expect a reply.
      if(socket.connectSocket(guiIP, guiPort)) {
        // The dummy command goes over the same connection, before the real packet.
        if(cmd.mustForceTcpWindowCorrection()) {
          // Send a dummy command first to correct the TCP window
          sendDummyCommand(socket);
        }
        receivedMessage = sendPacket(message, socket);
      }
    }
    finally {
      // Runs even when sending throws, so this connection is always closed.
      socket.disconnectSocket();
    }
    return receivedMessage;
  }

  /**
   * Send packet by using the supplied socket by user
   * 
   * @param message
   * @param socket
   * @return
   * @throws WizePanelExceptions
   */
  private int[] sendPacket(int[] message, CommSocketsOperations socket) throws WizePanelExceptions {
    // Compose final packet to screen
    int[] packData = CommPackaging.makePacket(message);
    int[] receivedMessage = null;

    socket.sendMSG(packData);
    // One send, one receive: the reply is whatever receiveMSG yields next, possibly null.
    receivedMessage = socket.receiveMSG();

    return receivedMessage;
  }

  /**
   * Parse response from the GUI
   * 
   * @param receivedMessage
   * @param cmd
   * @return
   * @throws WizePanelExceptions
   */
  private boolean parseResponse(int[] receivedMessage, ACommCommand cmd, String extra) throws WizePanelExceptions {
    m_logger.debug("parseResponse: " + extra + "(has-response: " + cmd.hasResponse() + ")");

    // Commands without a response succeed without looking at the message, even a null one.
    if(!cmd.hasResponse())
      return true;

    m_logger.debug("parseResponse: " + extra + "(response-is-null: " + (null == receivedMessage) + ")");
    if(null == receivedMessage) {
      throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_NO_RESPONSE);
    }
    // Parse, zero error code and matching command ID must all hold; the echoed ID is cast to a
    // signed byte, so 0xC8 is compared as -56.
    if(cmd.parseCommandResponse(receivedMessage) && cmd.getResponseErrorCode() == 0
        && (byte) (cmd.getResponseHeader().getCommandId() & 0xff) == cmd.getCommandId()) {
      m_logger.debug("parseResponse: " + extra + "(return true)");
      m_logger.debug("parseResponse: " + extra + "(response.size: " + receivedMessage.length + ")");
      // The hex dump is built for every accepted response, whatever the log level.
      String resp = "";
      for(int i=0; i < receivedMessage.length; i++) {
        resp += " 0x" + Integer.toHexString(receivedMessage[i] & 0xff);
      }
      m_logger.debug("parseResponse: " + extra + "(response: " + resp + ")");
      return true;
    }
    // A failed parse, a non-zero error code or an ID mismatch all end here; this method never
    // returns false.
    m_logger.debug("comm.prot.RESPONSE ERROR");
    // Map the response error code to the hardware error code
    throw new WizePanelExceptions(WizePanelExceptions.getHardwareErrorCodesNameByNum(cmd.getResponseErrorCode()));
  }

  /**
   * @return the sendAsUrgentData
   */
  public boolean isSendAsUrgentData() {
    return sendAsUrgentData;
  }

  /**
   * @param sendAsUrgentData the sendAsUrgentData to set
   */
  public void setSendAsUrgentData(boolean sendAsUrgentData) {
    this.sendAsUrgentData = sendAsUrgentData;
  }

  /**
   * Accepts the first reply with the same length as the dummy packet; other replies are dropped,
   * and after five reads it throws.
   */
  public void sendDummyCommand(CommSocketsOperations socket) throws WizePanelExceptions {
    CommCmDispDummy dummyCmd = new CommCmDispDummy();
    int count = 0;
    int[] packData = CommPackaging.makePacket(CommProtocol.buildMessage(dummyCmd));
    // Waits the full pause before sending, on every call.
    pause(CommProtocol.COMM_PROTOCOL_SEND_BYTES_SLEEP_TIME_MS);
    socket.sendMSG(packData);
    while(count < 5) {
      int[] receivedData = socket.receiveMSG();
      if(receivedData != null && receivedData.length == packData.length)
        return;
      m_logger.debug("sendDummyCommand: #" + count + " is.null:" + (receivedData == null));
      count++;
    }
    throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, "dummy");
  }
  
  /**
   * Makes the thread to sleep for the time given
   * 
   * @param time_in_msec
   * @throws WizePanelExceptions
   */
  private void pause(long time_in_msec) throws WizePanelExceptions {
    // Unlike the retry sleep, an interrupt here becomes a WizePanelExceptions.
    try {
      Thread.sleep(time_in_msec);
    } catch (InterruptedException e) {
      throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, e.getMessage());
    }
  }
  
}
