/*
 * Runs one WizePanel protocol command from the command line and exits with a status code. main
 * calls init, which builds the static command registry and then registers JSAP options from each
 * command's parameter list, so the list must be filled first. execute then parses the arguments
 * and finds the command by name. It copies the parsed values into that command's parameters and
 * sends it either over CommInvoker or as a single UDP broadcast datagram. The registry, parser,
 * initialized flag and admin_mode are static state shared by all methods; execute refuses to run
 * until init has finished.
 */
package de.tordelia.wizepanel.prot.launch;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.StringParser;
import com.martiansoftware.jsap.Switch;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WizePanelExceptions.ErrorCodes;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommCommandParams.Types;
import de.tordelia.wizepanel.prot.basic.CommHeader;
import de.tordelia.wizepanel.prot.basic.CommInvoker;
import de.tordelia.wizepanel.prot.basic.CommPacket;
import de.tordelia.wizepanel.prot.basic.CommProtocol;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.comm.CommCmCancelTransactions;
import de.tordelia.wizepanel.prot.comm.CommCmDispDebug;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetCommandResponse;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetErrors;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetSettings;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetStats;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetTransactions;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetWizepanelsAll;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetWizepanelsSubscribed;
import de.tordelia.wizepanel.prot.comm.CommCmDispRestart;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetAudioVisualIdentify;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetIpSettings;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetMaxWp;
import de.tordelia.wizepanel.prot.comm.CommCmDispSubscribeList;
import de.tordelia.wizepanel.prot.comm.CommCmDispSubscribeWp;
import de.tordelia.wizepanel.prot.comm.CommCmDispUDPInfoSettings;
import de.tordelia.wizepanel.prot.comm.CommCmDispUnSubscribeWp;
import de.tordelia.wizepanel.prot.comm.CommCmSysGetVersion;
import de.tordelia.wizepanel.prot.comm.CommCmUpdateDispatcher;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelElectricErase;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelGetVersion;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendBmp;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendData;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSetWakeUpInterval;
import de.tordelia.wizepanel.prot.comm.WpCmdDHCP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class WizePanelToolsCommandLine 
{
	private final static String OUTPUT_PREFIX						= "=> ";
	
	private final static String DEFAULT_DISPATCHER_OPTION_IP		= "ip";
	private final static String DEFAULT_DISPATCHER_OPTION_PORT		= "port";
	
	private final static String PARAM_COMMAND						= "command";
	private final static String PARAM_ADMIN_MODE					= "admin";
	private final static String PARAM_USE_UDP						= "udp";
	private final static String PARAM_HELP							= "help";
	public  final static String PARAM_MAC							= "mac";
	
	/**
	 * Holds the fixed options plus one option per distinct command parameter name; initJsapParams
	 * fills it.
	 */
	private static JSAP jsap										= new JSAP();
	/**
	 * Shared registry in registration order; execute writes parsed values into these same
	 * instances, so a lookup by name or id returns the first match and its current state.
	 */
	private final static List<ACommCommand> commands				= new LinkedList<ACommCommand>();
	
	/**
	 * Set by initCommandList once the list is full and again by init after the JSAP options exist;
	 * execute throws NOT_INITIALIZED while it is false.
	 */
	private static volatile boolean initialized						= false;
	/**
	 * Changed only when a successful parse contains --admin; printUsage uses it to show admin
	 * commands and the system-property section.
	 */
	private static boolean admin_mode								= false;
	private static String currentCommandName						= "";
	
	public static void main(String[] args)
	{
		// Exit codes: 0 when a command produced results, 1 when init failed, 2 when execute
		// returned null, 3 for any other WizePanelExceptions.
		int ret = 0;
		try
		{
			try
			{
				try
				{
					// Any init failure is rethrown as INIT_FAILED after ret is set to 1, and the
					// catch below keeps that 1.
					init();
				}
				catch(Exception e)
				{
					ret = 1;
					throw new WizePanelExceptions(ErrorCodes.WP_PROT_ERROR_ID_INIT_FAILED);
				}
				
				ACommCommand executedCommand = execute(args);
				if (executedCommand != null)
				{
					System.out.println(executedCommand.getResults() + "\n");		
				}
				else
				{
					// execute returns null after showing help, when IP/port or MAC is missing, or
					// when CommInvoker reports failure.
					ret = 2;
				}
			}
			catch(WizePanelExceptions e)
			{
				if (ret != 1)
				{
					ret = 3;
				}
				if (e.getErrorCode() != null)
				{		
					switch(e.getErrorCode())
					{
						// execute has already printed the usage or the parse errors before
						// throwing NO_ARGS, so nothing more is printed here.
						case WP_ARGS_ERROR_ID_NO_ARGS:
							break;
						case WP_ARGS_ERROR_ID_INVALID_COMMAND:
							printUsage(e.getErrorParams());
							break;
						case WP_ARGS_ERROR_ID_NOT_INITIALIZED:
							printErrorMessage(e.getErrorDescription());
							break;
						default:
							printErrorMessage(e.getErrorDescription() + " " + e.getErrorParams());
							e.printStackTrace();
							break;
					}
				}
			}
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		
		System.exit(ret);
	}
	
	public static void init() throws Exception
	{
		initCommandList();
		initJsapParams();
		initialized = true;
	}
	
	/**
	 * Returns the sent command, or null when the request was handled without a result; throws for
	 * empty or unparsable arguments, an unknown command, a missing required parameter, or UDP on a
	 * command that disallows it.
	 */
	private static ACommCommand execute(String[] args) throws WizePanelExceptions
	{
		JSAPResult config = null;
		
		if (!initialized)
		{
			throw new WizePanelExceptions(ErrorCodes.WP_ARGS_ERROR_ID_NOT_INITIALIZED);
		}
		
		// With no arguments config stays null, so the code falls through to the usage output and
		// NO_ARGS.
		if (args.length > 0)
		{
			config = jsap.parse(args);
		}
		if (config != null && config.success())
		{
			currentCommandName = config.getString(PARAM_COMMAND);
			if (config.contains(PARAM_ADMIN_MODE))
			{
				admin_mode = config.getBoolean(PARAM_ADMIN_MODE);
			}
			
			ACommCommand command = null;
			
			for (ACommCommand c : commands)
			{
				if (c.getName().equals(currentCommandName))
				{
					command = c;
					break;
				}
			}
			
			// Help is checked before the unknown-command case, so --help with an unknown or
			// missing name prints the general command list rather than an error.
			if (config.contains(PARAM_HELP) && config.getBoolean(PARAM_HELP))
			{
				if (command == null)
				{
					printUsage(null);
				}
				else
				{
					printUsageCommand(command);
				}
				return null;
			}
			else
			if(command == null)
			{
				throw new WizePanelExceptions(ErrorCodes.WP_ARGS_ERROR_ID_INVALID_COMMAND, currentCommandName);
			}
			else
			{
				if (command.requireIpAndPort() && (!config.contains(DEFAULT_DISPATCHER_OPTION_IP) || !config.contains(DEFAULT_DISPATCHER_OPTION_PORT)))
				{
					System.err.println("Port and IP are required.");
					return null;
				}
				
				// Read even when the command needs no IP and port; the UDP branch overrides both.
				String host = config.getString(DEFAULT_DISPATCHER_OPTION_IP);
				int port = config.getInt(DEFAULT_DISPATCHER_OPTION_PORT);
				
				// Only parameters present on the command line are written, and a boolean is
				// written only when true. Absent options therefore keep whatever value the shared
				// instance already holds.
				for (CommCommandParams param : command.getParamList())
				{
					if (param.isRequired() && !config.contains(param.getName()))
					{
						System.err.println("Required parameter not found: " + param.getName());
						System.err.println();
						printUsageCommand(command);
						// The message and the command usage are printed first, which is why main
						// stays silent for NO_ARGS.
						throw new WizePanelExceptions(ErrorCodes.WP_ARGS_ERROR_ID_NO_ARGS, param.getName());
					}
					else if (config.contains(param.getName()))
					{
						switch(param.getParamType())
						{
							case STRING:
								param.setValue(config.getString(param.getName()));
								break;
							case INTEGER:
								param.setValue(config.getInt(param.getName()));
								break;
							case BOOLEAN:
								if (config.getBoolean(param.getName()))
								{
									param.setValue(true);
								}
								break;
						}
					}
				}
				
				
				// Runs after all parsed values are copied, so the command builds its parameters
				// from the final values.
				command.initializeCommandParams();
				
				// UDP ignores --ip/--port and broadcasts to port 8001; the target is printed
				// before the allowed and MAC checks run.
				if (config.contains(PARAM_USE_UDP) && config.getBoolean(PARAM_USE_UDP))
				{
					// UDP commands are broadcast
					host = "255.255.255.255";
					port = 8001;
					
					System.out.println("=> " + host + ":" + port);
					System.out.println("=> " + command.getCommandName() + " (" + command.getCommandConfiguration() + ")");
					System.out.println("=> UDP");
					
					if (!command.isUDPAllowed())
					{
						System.err.println("UDP not allowed for this command.");
						throw new WizePanelExceptions(ErrorCodes.WP_ARGS_ERROR_ID_NO_ARGS, "UDP not allowed for this command.");
					}
					
					// Without --mac nothing is sent and null gives exit code 2.
					if (!config.contains(PARAM_MAC))
					{
						System.err.println("MAC address is required.");
						return null;
					}
					else
					{
						System.out.println("=> MAC: " + config.getString(PARAM_MAC));
					}
					System.out.println();
					
					// Fire-and-forget: no reply is read, and main prints whatever results the
					// command already holds.
					send_using_udp(host, port, command);
					return command;
				}
				
				if (command.requireIpAndPort())
				{
					System.out.println("=> " + host + ":" + port);
					System.out.flush();
				}
				System.out.println("=> " + command.getCommandName() + " (" + command.getCommandConfiguration() + ")");
				System.out.println();
				
				CommInvoker ci = new CommInvoker();
				// A false result from the invoker becomes null, which main turns into exit code 2.
				if (ci.ExecuteCommand(host, port, command))
				{
					return command;
				}
				return null;
			}
		}

		// config is null only for an empty argument list; otherwise the parse failed and every
		// JSAP error message is printed.
		if (config == null)
		{
			printUsage(null);
		}
		else
		{
			System.err.println("Command parameters could not be parsed.");
			
			Iterator<?> i = config.getErrorMessageIterator();
			while(i.hasNext())
			{
				Object o = i.next();
				System.err.println(o.toString());
			}
		}
		
		throw new WizePanelExceptions(ErrorCodes.WP_ARGS_ERROR_ID_NO_ARGS);
	}
	
	/**
	 * Synchronized so that concurrent lazy calls from getCommandById and getCommands cannot fill
	 * the list twice.
	 */
	private synchronized static void initCommandList()
	{
		// Returns early once the list has been built through any entry point, so no path adds a
		// second set. The flag is set only after the list is filled.
		if (initialized)
		{
			return;
		}
		
		// This order sets the listing order in printUsage and the first match in name and id
		// lookups. When commands share a parameter name, the earliest command supplies that
		// option's type, flag and help.
		commands.add(new CommCmSysGetVersion());
		
		commands.add(new CommCmWizePanelSendBmp());
		commands.add(new CommCmWizePanelSendData());
		commands.add(new CommCmWizePanelSetWakeUpInterval());
		commands.add(new CommCmWizePanelElectricErase());
		commands.add(new CommCmWizePanelGetVersion());
		
		commands.add(new CommCmDispSetIpSettings());
		commands.add(new CommCmDispSetAudioVisualIdentify());
		commands.add(new CommCmDispGetFirmwareVer());
		commands.add(new CommCmDispRestart());
		
		commands.add(new CommCmDispGetWizepanelsAll());
		commands.add(new CommCmDispGetWizepanelsSubscribed());
		commands.add(new CommCmDispGetStats());
		commands.add(new CommCmDispGetSettings());
		commands.add(new CommCmDispSetMaxWp());
		commands.add(new CommCmDispGetErrors());
		commands.add(new CommCmDispDebug());
		commands.add(new CommCmDispUDPInfoSettings());
		commands.add(new CommCmUpdateDispatcher());
		commands.add(new WpCmdDHCP());
		commands.add(new CommCmDispSubscribeWp());
		commands.add(new CommCmDispSubscribeList());
		commands.add(new CommCmDispUnSubscribeWp());
		commands.add(new CommCmDispGetTransactions());
		commands.add(new CommCmCancelTransactions());
		commands.add(new CommCmDispGetCommandResponse());
		initialized = true;
	}
	
	/**
	 * Builds the registry on first use and returns the shared instance with a matching id, or null
	 * if none matches.
	 */
	public static ACommCommand getCommandById(int id)
	{
		if (!initialized)
		{
			initCommandList();
		}
		
		for (ACommCommand command : commands)
		{
			if (command.getId() == id)
			{
				return command;
			}
		}
		
		return null;
	}
	
	/**
	 * Creates a new instance through the class's public no-argument constructor, so callers do not
	 * change the shared registry entry. Returns null for an unknown id or a failed reflective
	 * call, whose stack trace is printed.
	 */
	public static ACommCommand createCommandById(int id)
	{
		ACommCommand c = getCommandById(id);
		if (c == null)
		{
			return null;
		}
		try 
		{
			return (ACommCommand)c.getClass().getConstructor().newInstance();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the live registry list itself, building it on first use.
	 */
	public static List<ACommCommand> getCommands()
	{
		if (!initialized)
		{
			initCommandList();
		}
		return commands;
	}
	
	private static void initJsapParams() throws Exception
	{
		FlaggedOption fo = null;
		Switch sw = null;
		Parameter jsapParam = null;
		
		List<String> paramsUsed = new ArrayList<String>();

		fo = new FlaggedOption("command")
								.setStringParser(JSAP.STRING_PARSER)
								.setShortFlag('C')
								.setLongFlag("command");
		fo.setHelp("A command of WizePanel communication protocol.");
		
		jsap.registerParameter(fo);

		fo = new FlaggedOption(DEFAULT_DISPATCHER_OPTION_IP)
								.setStringParser(JSAP.STRING_PARSER)
								.setDefault("192.168.1.209")
								.setRequired(false)
								.setShortFlag('I')
								.setLongFlag(DEFAULT_DISPATCHER_OPTION_IP);
		fo.setHelp("IP of Dispatcher.");
		
		jsap.registerParameter(fo);

		fo = new FlaggedOption(DEFAULT_DISPATCHER_OPTION_PORT)
								.setStringParser(JSAP.INTEGER_PARSER)
								.setDefault("8000")
								.setRequired(false)
								.setShortFlag('P')
								.setLongFlag(DEFAULT_DISPATCHER_OPTION_PORT);
		fo.setHelp("Port of Dispatcher.");
		
		jsap.registerParameter(fo);

		
		sw = new Switch(PARAM_ADMIN_MODE).setLongFlag(PARAM_ADMIN_MODE);
		jsap.registerParameter(sw);
		
		sw = new Switch(PARAM_USE_UDP).setLongFlag(PARAM_USE_UDP);
		jsap.registerParameter(sw);

		sw = new Switch(PARAM_HELP).setLongFlag(PARAM_HELP);
		jsap.registerParameter(sw);

		
		// Register each command parameter once, even if shared by several commands
		for (ACommCommand command : commands)
		{
			for (CommCommandParams param : command.getParamList())
			{
				// The first command to define a name decides how that option is parsed; later
				// parameters with the same name reuse it.
				if (!paramsUsed.contains(param.getName()))
				{
					paramsUsed.add(param.getName());
					// Boolean parameters become switches with no value. All other parameters
					// become optional flagged options with no default, whose parser comes from
					// mapParamTypeNameToJsapTypeName. The short flag (char) 0 equals JSAP's
					// NO_SHORTFLAG, so only the long flag works.
					if (param.getParamType() == Types.BOOLEAN)
					{
						jsapParam = new Switch(param.getName()).setLongFlag(param.getFlag());
					}
					else
					{
						jsapParam = new FlaggedOption(param.getName())
								  			.setStringParser(mapParamTypeNameToJsapTypeName(param.getParamType()))
								  			.setDefault(JSAP.NO_DEFAULT)
								  			.setRequired(false)
								  			.setShortFlag((char) 0)
								  			.setLongFlag(param.getFlag());
					}
					
					jsapParam.setHelp(param.getDescr());
					
					jsap.registerParameter(jsapParam);
			        
				}
			}
		}
	}
	
	private static void printErrorMessage(String message)
	{
		System.err.println("Error:" + message);
		System.err.println();
	}
	
	private static void printUsageShort()
	{
		System.err.println("Usage: java -jar wp_tools.jar --command <COMMAND>\n");	
	}
	
	/**
	 * Admin commands are hidden unless admin_mode is on; when it is on they are listed with an
	 * [admin] tag, followed by the JVM properties and their defaults.
	 */
	private static void printUsage(String unknownCommand)
	{
		printUsageShort();
		
		if (unknownCommand != null)
		{
			System.err.println("Unknown command: " + unknownCommand);
		}
		
		System.err.println("Commands:");
	
		for (ACommCommand command : commands)
		{
			if (!admin_mode && command.isAdminCommand())
			{
				continue;
			}
			System.err.println("   " + command.getCommandName());
			System.err.println("      " + command.getDescription());
			
			if (command.isAdminCommand())
			{
				System.err.println("      [admin]");
			}
		}
		
		if (admin_mode)
		{
			System.err.println();
			System.err.println("Parameters: (Usage: java -DPARAMETER=VALUE -jar ...)");
			System.err.println("   PACKET_PAYLOAD_SIZE");
			System.err.println("      Size of the packet payload. Default: " + ACommCommand.PACKET_PAYLOAD_SIZE);
	
			System.err.println("   PACKET_PAUSE");
			System.err.println("      Time to wait between packets. Default: " + CommProtocol.PACKET_PAUSE);
		}
	}
	
	/**
	 * Lists each parameter by name, the key under which it is registered, together with its
	 * description.
	 */
	private static void printUsageCommand(ACommCommand command)
	{
		printUsageShort();
		
		System.err.println("Command: " + command.getCommandName());
		System.err.println();
		System.err.println("Parameters:");
		for (CommCommandParams param : command.getParamList())
		{
			System.err.println("   " + param.getName());
			System.err.println("      " + param.getDescr());
		}
	}
	
	/**
	 * Maps the parameter type to a JSAP parser; any other value falls back to the string parser.
	 */
	private static StringParser mapParamTypeNameToJsapTypeName(Types type)
	{
		switch(type)
		{
			case STRING:
				return JSAP.STRING_PARSER;
			case INTEGER:
				return JSAP.INTEGER_PARSER;
			case BOOLEAN:
				return JSAP.BOOLEAN_PARSER;
		}
		
		return JSAP.STRING_PARSER;
	}

	/**
	 * Builds the header and parameters into one buffer and sends it as one datagram from a
	 * temporary socket. Socket and I/O errors are rethrown as the matching WizePanelExceptions
	 * codes.
	 */
	private static void send_using_udp(String ipDest, int destPort, ACommCommand command) throws WizePanelExceptions
	{
		try
		{
			CommHeader commHeader = new CommHeader();
			command.prepareCommandHeader(commHeader);
			// The parameters start right after the header; for example, a 10-byte header with 6
			// parameter bytes gives a 16-byte buffer with parameters written from offset 10.
			byte[] commBuffer = new byte[CommHeader.getHeaderSize() + command.getCommandParamsSize()];
			commHeader.buildHeader(commBuffer);
			command.prepareCommandParams(commBuffer, CommHeader.getHeaderSize());
			
			CommPacket p = new CommPacket(commBuffer);
			DatagramSocket socket = new DatagramSocket();
			
			socket.send(new DatagramPacket(p.raw(), p.length(), new InetSocketAddress(ipDest, destPort)));
			socket.close();
		}
		catch (SocketException s)
		{
			throw new WizePanelExceptions(ErrorCodes.WP_FWD_IO_ERROR_ID_SOCKET_EXCEPTION, s.getMessage());
		}
		catch (IOException e)
		{
			throw new WizePanelExceptions(ErrorCodes.WP_FWD_IO_ERROR_ID_IO_EXCEPTION, e.getMessage());
		}		
	}
}
