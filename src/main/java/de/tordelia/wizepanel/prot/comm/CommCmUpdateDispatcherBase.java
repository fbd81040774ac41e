package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.prot.basic.CommCommandParams;

/**
 * Common base of the dispatcher firmware update commands
 * 
 */
public abstract class CommCmUpdateDispatcherBase extends ACommCommand {
	// Command parameters
	protected final static int COMMAND_ID = 0x4b;
	private final static String COMMAND_NAME = "disp-update";
	private final static String COMMAND_DESC = "Updates dispatcher with new firmware.";
	private final static String COMMAND_HELP = "";
	
	// Command parameters Names
	protected final static String PARAM_NAME_FILE = "file";

	/**
	 * The upload and its initial packet share command ID 0x4b and the file parameter registered
	 * here.
	 */
	public CommCmUpdateDispatcherBase() {
		// Call Base Class constructor
		super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
		
		// Add command specific parameters
		commandDescr.addFileParam(PARAM_NAME_FILE, CommCommandParams.Types.STRING, PARAM_NAME_FILE, "Dispatcher firmware file.", true);
		
	}
}
