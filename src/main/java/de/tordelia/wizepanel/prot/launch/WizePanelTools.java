/*
 * Keeps one shared registry of command template objects and looks them up by numeric ID. The list
 * is filled once, either lazily on the first lookup or eagerly through init, and later calls reuse
 * it. getCommandById hands out the shared template itself, while createCommandById uses that
 * template only to find its class and builds a new instance through its public no-argument
 * constructor. Both lookups give null for an unknown ID.
 */
package de.tordelia.wizepanel.prot.launch;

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

import java.util.LinkedList;
import java.util.List;

public class WizePanelTools {

    public static final String PARAM_MAC = "mac";
    /**
     * Filled only inside initCommandList. The order of the adds is also the search order, so if
     * two templates shared an ID, the earlier one would be returned.
     */
    private static final List<ACommCommand> commands = new LinkedList<>();
    /**
     * volatile lets the unsynchronized checks in the lookups see the value written inside the
     * synchronized fill.
     */
    private static volatile boolean initialized = false;

    private WizePanelTools() {
    }

    /**
     * Fills the list eagerly. Calling it is optional, because getCommandById and getCommands both
     * fill the list on first use.
     */
    public static void init() throws Exception {
        initCommandList();
        initialized = true;
    }

    /**
     * Returns early once the initialized flag is set, so no path adds a second set of
     * templates.
     */
    private static synchronized void initCommandList() {
        // Checked again inside the lock, so two threads that both saw false before entering do not
        // both add the templates.
        if (initialized) {
            return;
        }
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
        // Set only after all the adds, so a thread that reads true through the volatile field also
        // sees the full list.
        initialized = true;
    }

    /**
     * Linear search over the template list. The object returned is the shared template, so any
     * state set on it is seen by every later caller.
     */
    public static ACommCommand getCommandById(int id) {
        if (!initialized) {
            initCommandList();
        }
        for (ACommCommand commCommand : commands) {
            if (commCommand.getId() == id) {
                return commCommand;
            }
        }
        return null;
    }

    /**
     * Unlike getCommandById, the caller gets a new object of the template's class, separate from
     * the registry entry, so changing it does not touch the shared template.
     */
    public static ACommCommand createCommandById(int id) {
        final ACommCommand template = getCommandById(id);

        if (template == null) return null;
        try {
            // Requires the template class to have a public no-argument constructor; otherwise the
            // reflective call throws, the trace is printed and null is returned.
            return (ACommCommand) template.getClass().getConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the registry list itself, so callers share the same list and the same template
     * objects.
     */
    public static List<ACommCommand> getCommands() {
        if (!initialized) {
            initCommandList();
        }
        return commands;
    }
}
