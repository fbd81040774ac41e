/*
 * Defines the dispatcher command for reading the parameters of subscribed WizePanels, supplying
 * only its id, name, description and help text to the shared base class.
 */
package de.tordelia.wizepanel.prot.comm;

public class CommCmDispGetWizepanelsSubscribed extends CommCmDispGetWizepanelsBase {
	private static final int COMMAND_ID = 0x35;
	private static final String COMMAND_NAME = "disp-subscribed-wps";
	private static final String COMMAND_DESC = "Get Parameters of WizePanels Suscribed to Dispatcher";
	/**
	 * Usage text showing a sample invocation with the dispatcher's IP and port given as
	 * command-line options.
	 */
	private static final String COMMAND_HELP = 
		  "--command disp-subscribed-wps --ip 192.168.1.209 --port 8000\n"
		+ "            Get Parameters of WizePanels Suscribed to Dispatcher\n"
		+ "              identified by the IP 192.168.1.209 and the port 8000.";

	public CommCmDispGetWizepanelsSubscribed() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
	}

}
