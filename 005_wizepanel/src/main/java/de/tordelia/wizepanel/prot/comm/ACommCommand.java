package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommBaseDispVerRetriever;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommPackaging;
import de.tordelia.wizepanel.prot.basic.CommSocketsOperations;
import de.tordelia.wizepanel.prot.basic.ICommDispVerRetriever;

import java.util.Iterator;
import java.util.List;

/**
 * Base class for protocol commands
 *
 */
public abstract class ACommCommand {
    
    // Defaults for Command Description
    private static final String DEFAULT_COMMAND_NAME = 
        "WizePanel Protocol Command";
    /**
     * Fallback name and help used only when a subclass has not set commandDescr.
     */
    private static final String DEFAULT_COMMAND_HELP = 
        "WizePanel Protocol Command Help";
    
    // In command result:
    // list entries are separated by ':', lists by new lines
    public static final String COMMAND_RESULT_LIST_ENTRY_SEP = ":";
    public static final String COMMAND_RESULT_LIST_SEP = "\n";
    
    // Header of Response
    private CommHeader responseHeader;
    /**
     * Both response fields keep their defaults, null and 0, until parseCommandResponse runs.
     */
    private int responseErrorCode;
    
    // Command Description
    public CommCommandDescr commandDescr;
    
    // Reference to retriever in charge to return
    // dispatcher firmware version string
    private ICommDispVerRetriever dispVersionRetriever = null;
    
    /**
     * Package-private constructor
     */
    ACommCommand () {
        // The retriever starts unset. getDispVersionRetriever creates the default one on first
        // use.
        this.dispVersionRetriever = null;
    }
    
    /**
     * Initialize CommandParams
     * @return Pointer to this class
     */
    abstract public ACommCommand initializeCommandParams ();
    
    /**
     * Prepare the command header parameters
     * Each command has its own set of parameters...
     * 
     * @param header Header to format for command 
     */
    abstract public void prepareCommandHeader (CommHeader header);
    
    /**
     * Prepare the command parameters
     * Each command has its own set of parameters...
     * 
     * @param packet Packet that is to be filled with the command parameters
     * @param offset feed from over the header...
     * @throws WizePanelExceptions Thrown in case of parameter parsing issues
     */
    abstract public void prepareCommandParams (int packet[], int offset) throws WizePanelExceptions;
    
    /**
     * Returns the size of the command parameters.
     * @return size of the command parameters.
     */
    public int getCommandParamsSize () {
        // Default for commands without parameters. The subclasses shown pass this value to
        // setPackLen, so it has to match what prepareCommandParams writes.
        return 0;
    }
    
    /**
     * Parse the command response
     * @param packet Raw data recieved from dispatcher
     * @return true if evertything ok
     * @throws WizePanelExceptions Thrown in case of a corrupted response packet
     */
    public boolean parseCommandResponse (int packet[]) throws WizePanelExceptions {
        
        int offset = 0;
        // Find the packet in the packet vector
        int responsePacket[] = CommPackaging.findPacket(packet);
        // Unpack the prefix and check if the header bytes fit in the packet
        int headerSize = CommHeader.getHeaderSize();
        // A missing packet, or one shorter than a header, is rejected here. This method either
        // throws or returns true, so subclasses can rely on a full header once it returns.
        if (responsePacket==null || responsePacket.length < headerSize) {
            throw new WizePanelExceptions(
                WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_RESPONSE_PACKET);
        }
        // Extract the information from the packet
        this.responseHeader = new CommHeader(responsePacket);
        // The error code is only recorded. A nonzero code does not make parsing fail; read it
        // through getResponseErrorCode.
        this.responseErrorCode = this.responseHeader.getErrorCode();
        
        return true;
    }
    
    /**
     * Remove the header data from the response packet
     * and return the rest as unsigned integer array
     *
     * @param packet Raw data recieved from dispatcher
     * @return response data without header, null if the packet is corrupted
     * @throws WizePanelExceptions in case of unexepected error
     */
    public int[] getResponseData (int packet[]) throws WizePanelExceptions {
         // Stays null when no packet is found or it is shorter than a header. A packet exactly one
         // header long gives an empty array.
         int responseData[] = null;
         // Find the packet in the packet vector
         int responsePacket[] = CommPackaging.findPacket(packet);
         // Unpack the prefix and check if the header bytes fit in the packet
         int headerSize = CommHeader.getHeaderSize();
         if (responsePacket != null && responsePacket.length >= headerSize) {
             // Remove Header data
             responseData = new int[responsePacket.length - headerSize];
             // Convert signed values to unsigned (byte in java is signed)
             for (int i=0; i < responseData.length; i++) {
                 // Negative values are moved into 0..255, e.g. -1 becomes 255 and -128 becomes
                 // 128. Non-negative values pass unchanged.
                 responseData[i] = responsePacket[i+headerSize] < 0 ? 256 +responsePacket[i+headerSize] : responsePacket[i+headerSize];
             }
         }
         return responseData;
    }
    
    
    /**
     * Hook called before the command is executed
     * @param id
     * @param ip
     * @return true if sucessfull
     * @throws WizePanelExceptions in case of unexepected error
     */
    public boolean beforeExecute (String id, int ip) throws WizePanelExceptions {
        // The default hooks do nothing and report success, so subclasses override only the ones
        // they need.
        return true;
    }
    
    /**
     * Hook called before the command is executed
     * @param sockOp Socket operations used for the command
     * @return true if sucessfull
     * @throws WizePanelExceptions in case of unexepected error
     */
    public boolean beforeExecute (CommSocketsOperations sockOp) throws WizePanelExceptions {
        return true;
    }
    
    /**
     * Hook called after the command is executed
     * @param id Id of Dispatcher
     * @param ip
     * @return true if sucessfull
     * @throws WizePanelExceptions in case of unexepected error
     */
    public boolean afterExecute (String id, int ip) throws WizePanelExceptions {
        return true;
    }
    
    /**
     * Hook called after the command is executed
     * @param sockOp Socket operations used for the command
     * @return true if sucessfull
     * @throws WizePanelExceptions in case of unexepected error
     */
    public boolean afterExecute (CommSocketsOperations sockOp) throws WizePanelExceptions {
        return true;
    }
    
    /**
     * Related to command - command will have a response?
     *
     * @return true if it has a response
     */
    public boolean hasResponse () {
        // By default a response is expected. Commands that expect none override this to return
        // false.
        return true;
    }
    
    /**
     * Related to command - force tcp window correction before command execution
     *
     * @return true if the correction is needed
     */
    public boolean mustForceTcpWindowCorrection () {
        return false;
    }
    
    /**
     * Print Result of Command
     * @return result as String
     */
    public String printCommandResult() {
        // The default result is just the command name; subclasses append their data after it.
        return getCommandName();
    }
    
    
    /**
     * Result of Command as String
     *   - empty: No result or result not supporting this method...
     * @return result as String
     */
    public String getCommandResultAsString() {
        return "";
    }

    /**
     * Returns the command id defined by protocol
     * @return Command ID
     */
    abstract public byte getCommandId ();
    
    /**
     * Returns the command header after parsing the response
     * for this command
     * @return Response Header
     */
    public CommHeader getResponseHeader () {
        return this.responseHeader;
    }
    
    /**
     * Returns the error code after parsing the response
     * for this command
     * @return Response data error code
     */
    public int getResponseErrorCode () {
        return this.responseErrorCode;
    }

    /**
     * Returns the name of the command
     * @return the comeandName
     */
    public String getCommandName() {
        if (this.commandDescr != null) {
            return this.commandDescr.getCommandName();
        } 
        return DEFAULT_COMMAND_NAME;
    }
    

    /**
     * Returns the help string of the command
     * @return the commandHelp
     */
    public String getCommandHelp() {
        if (this.commandDescr != null) {
            return this.commandDescr.getCommandHelp();
        }
        return DEFAULT_COMMAND_HELP;
    }
    
    /**
     * Returns a list of the command parameters
     * @return the parameter list
     */
    public List<CommCommandParams> getCommandParamList() {
        if (this.commandDescr != null) {
            // Null when no descriptor is set, so callers must check before iterating.
            return this.commandDescr.getParamList();
        }
        return null;
    }
    
    /**
     * Set the value of a specific command parameter
     * (Identified by its parameter name)
     * @param paramName Name of the parameter to set
     * @param value Value that is to be set
     * @return always false
     */
    public boolean setNamedParamValue (String paramName, int value) {
        boolean retVal = false;
        // An unknown name is ignored without any sign. The return value is false in either case.
        CommCommandParams commandparam = getNamedParam (paramName);
        if (commandparam != null) {
            commandparam.setParamValue(value);
        }
        return retVal;
    }
    
    /**
     * Set the value of a specific command parameter
     * (Identified by its parameter name)
     * @param paramName Name of the parameter to set
     * @param value Value that is to be set
     * @return always false
     */
    public boolean setNamedParamValue (String paramName, String value) {
        boolean retVal = false;
        CommCommandParams commandparam = getNamedParam (paramName);
        if (commandparam != null) {
            commandparam.setParamValue(value);
        }
        return retVal;
    }
    
    /**
     * Retrieve the value of a specific command parameter
     * @param paramName Name of the parameter to retrieve
     */
    public CommCommandParams.CommCommandParamValue getNamedParamValue (String paramName) {
        // Null when there is no descriptor, no parameter list, or no parameter of this name.
        CommCommandParams commandparam = getNamedParam (paramName);
        if (commandparam != null) {
            return commandparam.getParamValue();
        }
        return null;
    }
    
    /**
     * Get the command parameter for a specific name
     * (Identified by its parameter name)
     * @param paramName Name of the parameter to look up
     * @return the parameter if existing, otherwise null
     */
    private CommCommandParams getNamedParam (String paramName) {
        // Linear search where the first parameter whose name is exactly equal wins. The match is
        // case-sensitive, and a duplicate name hides the later entries.
        CommCommandParams commandparam = null, retVal = null;
        if (this.commandDescr != null) {
            List<CommCommandParams> paramList = this.commandDescr.getParamList();
            if (paramList != null) {
                for (Iterator<CommCommandParams> iterator = paramList.iterator(); iterator.hasNext();) {
                    commandparam = iterator.next();
                    // paramName is the receiver of equals, so it must not be null once the list
                    // has entries. Parameters with a null name never match.
                    if (paramName.equals(commandparam.getParamName())) {
                        retVal = commandparam;
                        break;
                    }
                }
            }
        }
        return retVal;
    }
    
    /**
     * Set version retriever
     */
    public ACommCommand setDispVersionRetriever(ICommDispVerRetriever dispVersionRetriever) {
        // Returns this for chaining. Passing null brings back the default retriever on the next
        // get.
        this.dispVersionRetriever = dispVersionRetriever;
        return this;
    }
    
    /**
     * Get version retriever, creating a default one if none is set
     */
    public ICommDispVerRetriever getDispVersionRetriever() {
        if (null == dispVersionRetriever) {
            // Created once and kept, so later calls return the same instance until
            // setDispVersionRetriever replaces it. It reports the default version constant of
            // CommCmDispGetFirmwareVer.
            this.dispVersionRetriever = new CommBaseDispVerRetriever(CommCmDispGetFirmwareVer.WP_DEFAULT_DISPATCHER_FIRMWARE_VER);
        }
        return dispVersionRetriever;
    }
}
