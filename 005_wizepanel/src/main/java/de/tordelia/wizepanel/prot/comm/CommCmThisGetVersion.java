/*
 * Handles the "getprogver" command without any network exchange: both result methods report the
 * constant thisProgVer, and beforeExecute returns false so the command is not sent.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommHeader;

/**
 * 
 * Command for the retrieve a version of this program
 *
 */
public class CommCmThisGetVersion extends ACommCommand {

	private static final String THIS_GET_PROG_VER_COMMAND_NAME = "getprogver";

	private static final String THIS_GET_PROG_VER_COMMAND_HELP =
		"        " + THIS_GET_PROG_VER_COMMAND_NAME + " - Get This Program Version\n" +
		"            --command " + THIS_GET_PROG_VER_COMMAND_NAME + "\n" +
		"            Get This Program Version\n";

	/** Program current version */
	private final String thisProgVer = "1.2.0";		

	/** Constructor */
	public CommCmThisGetVersion() {

		// The descriptor has no parameters, which is why initializeCommandParams just returns
		// this.
		commandDescr = new CommCommandDescr(
				THIS_GET_PROG_VER_COMMAND_NAME, THIS_GET_PROG_VER_COMMAND_HELP);
	}

	@Override
	public byte getCommandId() {
		// Placeholder id; it is never written into a header, since prepareCommandHeader does
		// nothing.
		return 0;
	}

	@Override
	public CommCmThisGetVersion initializeCommandParams() {

		return this;
	}

	@Override
	public void prepareCommandHeader(CommHeader commHeader) {
	}	

	@Override
	public void prepareCommandParams(int[] commParams, int size) {
	}	

	@Override
	public boolean beforeExecute(String addr, int destID) {
		return false;	// Do not send command this way
	}

	@Override
	public String printCommandResult() {

		// Example result: the base class text, "\n", then "1.2.0\n".
		String res = super.printCommandResult() + "\n"; 

		if (!thisProgVer.isEmpty()) {

			res = res + thisProgVer + "\n";
		}

		return res;
	}

	@Override
	public String getCommandResultAsString() {

		// Returns only the version, e.g. "1.2.0", for callers that need the bare value rather than
		// the printed report.
		String res = ""; 

		if (!thisProgVer.isEmpty()) {

			res = thisProgVer;
		}

		return res;
	}
}
