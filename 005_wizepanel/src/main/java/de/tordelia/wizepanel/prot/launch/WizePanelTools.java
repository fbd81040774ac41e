/*
 * Command-line front end that runs one protocol command against a dispatcher. init() fills a
 * static list of command prototypes and then registers JSAP options derived from them, so it must
 * run before run(). run() parses the arguments and picks the prototype whose name matches
 * --command. It copies each declared parameter from the parsed options into that prototype and
 * hands it, with the dispatcher IP and port, to a CommInvoker. main() maps the outcome to an exit
 * status and to error or usage output, and the response getters read whichever command run() last
 * selected.
 */
package de.tordelia.wizepanel.prot.launch;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.StringParser;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommInvoker;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetCmdList;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;
import de.tordelia.wizepanel.prot.comm.CommCmDispRestart;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetAudioVisualIdentify;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetIpSettings;
import de.tordelia.wizepanel.prot.comm.CommCmDispSubscribeWp;
import de.tordelia.wizepanel.prot.comm.CommCmDispUnSubscribeWp;
import de.tordelia.wizepanel.prot.comm.CommCmSysGetVersion;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelElectricErase;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelGetSettings;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendBmp;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendData;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSetWakeUpInterval;

import java.util.ArrayList;
import java.util.List;

/**
 * Main class for WizePanel Communication Protocol Commands Executing.
 */
public class WizePanelTools {

	/**
	 * Indicator of necessity to print out a stack trace in case of exception
	 * Hard coded value.
	 */
	private static final boolean PRINT_STACK_TRACE_ON_EXCEPTION = true;

	/** Template for command line arguments parsing */
	private static JSAP jsap = new JSAP();
	/** List of supported commands */
	private static List<ACommCommand> commands = new ArrayList<ACommCommand>();
	/** Indicator of if class was initialized */
	private static boolean initialized = false;
	/** Current invoked command - main object */
	private ACommCommand currentCommand = null;
	/** Current invoked command's name */
	private String currentCommandName = "";

	/**
	 * Procedure for executing command line JSAP command
	 * It implements low level exception handling
	 */
	public static void main(String[] args) {

		// The local variable shares the class name, so calls such as WizePanelTools.run below go
		// to this instance.
		WizePanelTools WizePanelTools = new WizePanelTools();

		// Exit status is 0 when the command ran and its result was printed, 2 when the invoker
		// returned false, and 3 for any WizePanelExceptions, including a failed init.
		int systemExitValue = 0;

		try {
			try {
				init();
			}
			catch( Exception exc ) {
				// Any init failure becomes INIT_FAILED, which falls to the default branch below
				// and prints its description and stack trace.
				throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_PROT_ERROR_ID_INIT_FAILED);
			}

			if( WizePanelTools.run(args) ) {
				System.out.println(WizePanelTools.currentCommand.printCommandResult());
			}
			else {
				systemExitValue = 2;
			}

		}
		catch(WizePanelExceptions exc ) {
			systemExitValue = 3;

			switch( exc.getErrorCode() ) {

				case WP_ARGS_ERROR_ID_NOT_INITIALIZED:
					WizePanelTools.printErrorMessage(exc.getErrorDescription());
					break;
				case WP_ARGS_ERROR_ID_NO_ARGS:
					WizePanelTools.printUsagePrompt();
					break;
				case WP_ARGS_ERROR_ID_INVALID_COMMAND:
					// currentCommandName was set in run before the lookup failed, so the rejected
					// name can be shown.
					WizePanelTools.printErrorMessage(exc.getErrorDescription() + ": \"" + WizePanelTools.currentCommandName + "\"");
					WizePanelTools.printUsagePrompt();
					break;
				default:
					System.out.println("Error: " + exc.getErrorDescription() );
					exc.printStackTrace();
			}
		}

		System.exit(systemExitValue);
	}

	/**
   * Initialization of the command interpreter
   * */
	public static void init() throws Exception {
		// The command list comes first because the JSAP options are derived from each command's
		// parameter list. Calling init again appends a second set of prototypes to the static
		// list.
		initCommandList();
		initJsapParams();
		initialized = true;
	}

	/**
	 * Wrapper for creation of CommandInvoker instance and executing of chosen
	 * WizePanel Communication Protocol Command
	 *
	 * @return Invoker execution status
	 */
	public boolean run(String[] args) throws WizePanelExceptions {

		JSAPResult  jsapConfig = null;
		String      dispatcherIp;
		int         dispatcherPort;

		if( ! initialized ) {

			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_ARGS_ERROR_ID_NOT_INITIALIZED);
		}

		// With no arguments jsapConfig stays null, which is treated like a failed parse and makes
		// main print the usage prompt.
		if( args.length > 0 ) {

			jsapConfig = jsap.parse(args);
		}

		if( jsapConfig == null || ! jsapConfig.success() ) {

			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_ARGS_ERROR_ID_NO_ARGS);
		}

		// command is required but has a default, and ip and port have defaults, so all three have
		// values after a successful parse.
		currentCommandName = jsapConfig.getString("command");
		dispatcherIp = jsapConfig.getString("ip");
		dispatcherPort = jsapConfig.getInt("port");

		boolean isCommandValid = false;
		for (ACommCommand command : commands) {

			// currentCommand is assigned on every pass, so after a miss it is left on the last
			// prototype in the list.
			currentCommand = command;

			if( currentCommandName.equals(currentCommand.getCommandName()) ) {
				isCommandValid = true;
				break;
			}
		}
		if( ! isCommandValid ) {

			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_ARGS_ERROR_ID_INVALID_COMMAND);
		}

		// Each declared parameter is read back by the option ID it was registered under in
		// initJsapParams.
		for (CommCommandParams paramItem : currentCommand.getCommandParamList()) {

			switch( paramItem.getParamType() ) {

				case INTEGER:
					// Options are registered with NO_DEFAULT, so contains() is false when the flag
					// was not given. A missing integer is reported as NO_ARGS, which prints the
					// usage; STRING values are set without this presence check.
					if( ! jsapConfig.contains( paramItem.getParamName() ) ) {
						throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_ARGS_ERROR_ID_NO_ARGS);
					}
					paramItem.setParamValue( jsapConfig.getInt( paramItem.getParamName() )); break;
				case STRING : paramItem.setParamValue( jsapConfig.getString( paramItem.getParamName() )); break;
			}
		}

		// Called only once all parameter values have been copied in, so the command sees the full
		// set.
		currentCommand.initializeCommandParams();

		CommInvoker invoker = new CommInvoker();
		return invoker.ExecuteCommand(dispatcherIp, dispatcherPort, currentCommand);
	}

	/**
	 * Method to get a response output string
	 */
	public String printResponse() {
		// Returns an empty string until run has selected a command.
		if (currentCommand == null) return "";

		return currentCommand.printCommandResult();
	}

	/**
	 * Method to get a response data string
	 */
	public String getResponseData() {
		if (currentCommand == null) return "";

		return currentCommand.getCommandResultAsString();
	}

	/**
	 * Method to get a response error code, 0 if no command was invoked.
	 */
	public int getResponseErrorCode() {
		if (currentCommand == null) return 0;

		return currentCommand.getResponseErrorCode();
	}

  /**
   * Method initializes list of application commands
   */
	private static void initCommandList() {

		// List order is the order run searches by name and the order printUsagePrompt prints help;
		// the first name match wins.
		commands.add(new CommCmWizePanelSendBmp());
		commands.add(new CommCmWizePanelSendData());
		commands.add(new CommCmWizePanelGetSettings());
		commands.add(new CommCmWizePanelSetWakeUpInterval());
		commands.add(new CommCmWizePanelElectricErase());
		commands.add(new CommCmDispSetIpSettings());
		commands.add(new CommCmDispSetAudioVisualIdentify());
		commands.add(new CommCmDispGetCmdList());
		commands.add(new CommCmDispGetFirmwareVer());
		commands.add(new CommCmSysGetVersion());
		commands.add(new CommCmDispSubscribeWp());
		commands.add(new CommCmDispUnSubscribeWp());
		commands.add(new CommCmDispRestart());
	}

	/**
	 * Method initializes JSAP list of command line parameters for supported
	 * commands
	 *
	 * @throws Exception
	 */
	private static void initJsapParams() throws Exception {

		List<String> paramNames = new ArrayList<String>();

		FlaggedOption opt;

		// Option IDs double as the keys that run reads with getString and getInt.
		opt = new FlaggedOption("command")
		.setStringParser(JSAP.STRING_PARSER)
		.setDefault("sendimage")
		.setRequired(true)
		.setShortFlag('C').setLongFlag("command");
		opt.setHelp("A command of WizePanel communication protocol.");
		jsap.registerParameter(opt);

		opt = new FlaggedOption("ip")
		.setStringParser(JSAP.STRING_PARSER)
		.setDefault("192.168.1.209")
		.setRequired(false)
		.setShortFlag('I').setLongFlag("ip");
		opt.setHelp("IP of Dispatcher.");
		jsap.registerParameter(opt);

		opt = new FlaggedOption("port")
		.setStringParser(JSAP.INTEGER_PARSER)
		.setDefault("8000")
		.setRequired(false)
		.setShortFlag('P').setLongFlag("port");
		opt.setHelp("Port of Dispatcher.");
		jsap.registerParameter(opt);

		// Parameters are deduplicated by name across commands. When two commands declare the same
		// name, the first command's type, flag and help text define the single option.
		for (ACommCommand command : commands) {

			for (CommCommandParams paramItem : command.getCommandParamList()) {

				if( ! paramNames.contains(paramItem.getParamName()) ) {
					paramNames.add(paramItem.getParamName());

					opt = new FlaggedOption(paramItem.getParamName())
					.setStringParser(mapParamTypeNameToJsapTypeName(paramItem.getParamType()))
					.setDefault(JSAP.NO_DEFAULT)
					.setRequired(false)
					.setShortFlag((char) 0).setLongFlag(paramItem.getParamFlag());
					opt.setHelp(paramItem.getParamDescr());
					jsap.registerParameter(opt);
				}
			}
		}
	}

	private void printErrorMessage(String msg) {

		System.err.println("Error:" + msg);
		System.err.println();
	}

	private void printUsagePrompt() {
		System.err.println();
		System.err.println("Usage: java " + WizePanelTools.class.getName() );
		// Usage and help go to standard error, followed by each command's help in list order.
		System.err.println("                " + jsap.getUsage() );
		System.err.println();
		System.err.println(jsap.getHelp() );
		System.err.println("Commands:" );
		System.err.println();

		for (ACommCommand command : commands) {
			System.err.println(command.getCommandHelp());
			System.err.println();
		}
	}

	/**
	 * Helper method for mapping WP parameter types name to JSAP parameters type name
	 */
	private static StringParser mapParamTypeNameToJsapTypeName( CommCommandParams.Types paramType ) {

		switch (paramType) {
	      case INTEGER :
	    	  return JSAP.INTEGER_PARSER;
	      case STRING  :
	    	  return JSAP.STRING_PARSER;
		}

		// Any type not matched above is parsed as a plain string.
		return JSAP.STRING_PARSER;
	}
}
