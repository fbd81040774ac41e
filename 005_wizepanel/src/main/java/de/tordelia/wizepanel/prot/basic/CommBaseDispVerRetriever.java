package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;

/**
 * @class CommBaseDispVerRetriever
 * @brief Support class for retrieving Display Firmware/API Version
 */
public class CommBaseDispVerRetriever implements ICommDispVerRetriever {

  /**
   * Starts equal to the default and changes only after a successful retrieve, so a failed or
   * thrown retrieve leaves the previous value.
   */
  private String m_version;
  private String m_defaultVersion;
  
  public CommBaseDispVerRetriever(String defaultVersion) {
      m_defaultVersion = defaultVersion;
      m_version = m_defaultVersion;
  }

  /**
   * Retrieve Display Firmware/API Version
   * 
   * @param comm Connected Socket descriptor
   * @return true - if version has been retrieved
   */
  @Override
  public boolean retrieve(CommSocketsOperations comm) throws WizePanelExceptions {
    boolean success = false;
    CommCmDispGetFirmwareVer ver = new CommCmDispGetFirmwareVer();
    try {
      if(new CommProtocol().sendCommand(comm, ver)) {
        // Read only after sendCommand succeeded, when the response has been parsed into ver.
        m_version = ver.getDispFirmwareVer();
        success = true;
      }
    }
    catch(WizePanelExceptions exc) {
      throw exc;
    }
    return success;    
  }

  /**
   * Retrieve Display Firmware/API Version
   * 
   * @param strGuiIp GUI IP address
   * @param port GUI port
   * @return true - if version has been retrieved
   */
  @Override
  public boolean retrieve(String strGuiIp, int port) throws WizePanelExceptions {
    boolean success = false;
    CommCmDispGetFirmwareVer ver = new CommCmDispGetFirmwareVer();
    // Same as the socket variant, but a connection is opened and closed for this one command.
    if(new CommProtocol().sendCommand(strGuiIp, port, ver)) {
      m_version = ver.getDispFirmwareVer();
      success = true;
    }
    return success;
  }

  /**
   * @return the m_version
   */
  @Override
  public String getVersion() {
    return m_version;
  }
  
  /**
   * Get Default Retriever version number
   * 
   * @return the default version
   */
  public String getDefaultVersion() {
    return m_defaultVersion;
  }
}
