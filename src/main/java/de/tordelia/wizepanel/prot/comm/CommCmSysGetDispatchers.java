/*
 * Discovers a dispatcher over UDP as an admin command with ID 0. When built with a UDPInfo, that
 * info's raw bytes become the payload and its IP and port go into the header; the default
 * constructor leaves info null, so the announced payload is empty. parseResponse combines the
 * response header's host IP and port with the received bytes into a UDPInfo and then into a
 * DispatcherItemType. getResults and getDispatcher expose that item.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.comm.types.UDPInfo;
import de.tordelia.wizepanel.prot.data.DispatcherItemType;

public class CommCmSysGetDispatchers
    extends ACommCommand
{

  private static final int COMMAND_ID = 0;
  private static final String COMMAND_NAME =
      "getdispatchers";
  private static final String COMMAND_DESC =
      "Get list of available dispatchers";
  private static final String COMMAND_HELP =
      "--command getdispatchers --port 8000\n" +
      "            Get List of available Dispatchers\n" +
      "              found by UDP listening on the port 8000.";
  /**
   * Stays null until parseResponse stores a parsed reply; getResults returns an empty string while
   * it is null.
   */
  private DispatcherItemType dispatcher = null;

  private UDPInfo info = null;

  public CommCmSysGetDispatchers()
  {
    super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
    setAdminCommand(true);
  }

  public CommCmSysGetDispatchers( UDPInfo info)
  {
    this();
    this.info = info;
  }


  public CommCmSysGetDispatchers initializeCommandParams()
  {
    return this;
  }

  /**
   * getCommandParamsSize
   *
   * @return int
   */
  public int getCommandParamsSize()
  {
    // The announced size follows info: 0 without it, otherwise info.length(), the same count
    // prepareCommandParams copies.
    if (info == null) {
      return 0;
    }else{
      return info.length();
    }
  }

  /**
   * prepareCommandHeader
   *
   * @param commandHeader CommHeader
   */
  public void prepareCommandHeader(CommHeader commandHeader)
  {
    commandHeader.setSeqNum(1).setPackCount(1).setCommandId(COMMAND_ID).
        setDestAddr(0).setPackLen(getCommandParamsSize());
    // Host IP and port are written only when a UDPInfo was supplied; otherwise the header keeps
    // just the fields set above.
    if (info != null){
       commandHeader.setHostIP(info.ip());
       commandHeader.setHostPort(info.port());
    }


  }

  /**
   * prepareCommandParams
   *
   * @param buf byte[]
   * @param offset int
   */
  public void prepareCommandParams(byte[] buf, int offset)
  {
      // Expects info to be set, as with the UDPInfo constructor; copies exactly info.length()
      // bytes to buf starting at offset.
      System.arraycopy( info.rawBytes(), 0, buf, offset, info.length() );

  }


    /**
     * Parse result data from the device in order to create the data model
     * @param rcvbuf byte[]
     * @throws WizePanelExceptions
     */
    protected void parseResponse(byte[] rcvbuf) throws WizePanelExceptions {
        dispatcher = parseResponseData(getResponseHeader().getHostIP(), getResponseHeader().getHostPort(), rcvbuf);
        // A null parse result is reported as WP_DATA_ERROR_ID_CORRUPTED_PACKET.
        if( dispatcher == null )
            throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET);
    }


    /**
     * Generate user result text to display on screen
     * @return String
     */
  public String getResults() {
      if( dispatcher != null )
          return dispatcher.toStringCR();
      else
          return "";
  }

  private DispatcherItemType parseResponseData(int hostIP, int hostPort, byte[] rcvbuf)
  {
      UDPInfo info = new UDPInfo(hostIP,hostPort,rcvbuf);
      // The address text comes from the parsed bytes, while the port is the response header's
      // hostPort; the last field is filled with -1.
      return new DispatcherItemType(info.ipAsString(),hostPort,info.subnet(),info.gateway(),info.mac(),info.id(),info.version(),-1);
  }

  public DispatcherItemType getDispatcher() {
        return dispatcher;
    }

}
