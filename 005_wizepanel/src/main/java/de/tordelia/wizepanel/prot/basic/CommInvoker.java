package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.comm.ACommCommand;

/**
 * @class CommInvoker
 * @brief Command Invoker class which allows to invoke any 
 * destination Command class
 */
public class CommInvoker {
  
  private static final boolean WP_CONTROL_SOCKETS_HERE = false;
  
  /**
   * Invoker method for the Command
   * 
   * @param guiIP - GUI IP Address
   * @param guiPort - GUI Port number
   * @param cmd - Command to execute
   * @return true - in case of command successful execution or false otherwise
   * @throws WizePanelExceptions
   */
  public boolean ExecuteCommand(String guiIP, int guiPort, ACommCommand cmd) throws WizePanelExceptions {
    // Stays false when beforeExecute refuses, so nothing is sent.
    boolean fSuccess = false;
    // Let the command prepare itself before sending
    if(cmd.beforeExecute(guiIP, guiPort)) {
      // then send the command
      fSuccess = new CommProtocol().sendCommand(guiIP, guiPort, cmd);
      // afterExecute runs only after a successful send; its result becomes the result.
      if(fSuccess) {
        // run the command's after-execution step
        fSuccess = cmd.afterExecute(guiIP, guiPort);
      }
    }
    return fSuccess;
  }
  
}
