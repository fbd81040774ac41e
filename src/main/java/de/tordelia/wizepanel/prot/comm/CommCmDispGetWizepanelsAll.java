/*
 * Defines the all-WizePanels dispatcher command, which only hands its fixed id, name, description
 * and help text to the shared base constructor.
 */
package de.tordelia.wizepanel.prot.comm;

/**
 * Get parameters of all WizePanels seen by the dispatcher.
 */
public class CommCmDispGetWizepanelsAll extends CommCmDispGetWizepanelsBase {

    private static final int COMMAND_ID = 0x24;
    private static final String COMMAND_NAME = "disp-all-wps";
    private static final String COMMAND_DESC = "Get parameters of all WizePanels seen by the dispatcher.";
    /**
     * Help text shows an example invocation, with the dispatcher's address and port as arguments.
     */
    private static final String COMMAND_HELP = "--command disp-all-wps --ip 192.168.1.209 --port 8000\n";

    public CommCmDispGetWizepanelsAll() {
        super(COMMAND_ID, COMMAND_NAME, COMMAND_DESC, COMMAND_HELP);
    }
}
