/*
 * Runs one command against a server: it asks the command whether to proceed, sends it through a
 * fresh CommProtocol built with the stored progress sink and fast-mode flag, and lets the command
 * post-process a successful send. The protocol of the latest call is kept so abort can reach a
 * transfer in progress.
 */
package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.comm.ACommCommand;

public class CommInvoker {

    private static final boolean WP_CONTROL_SOCKETS_HERE = false;

    private CommProtocol comm_proto = null;
    private CommProgress progress = null;
    private final boolean fast_mode;

    public CommInvoker() {
        this.fast_mode = false;
    }

    public CommInvoker(boolean fast_mode) {
        this.fast_mode = fast_mode;
    }

    public CommInvoker(CommProgress progress, boolean fast_mode) {
        this.progress = progress;
        this.fast_mode = fast_mode;
    }

    public CommInvoker(CommProgress progress) {
        this.progress = progress;
        this.fast_mode = false;
    }

    public boolean ExecuteCommand(String ServerIP, int ServerPort, ACommCommand command) throws WizePanelExceptions {
        // When beforeExecute declines, nothing is sent and the call still reports true.
        if (command.beforeExecute(ServerIP, ServerPort)) {
            comm_proto = new CommProtocol(progress, this.fast_mode);

            boolean ret = comm_proto.sendCommand(ServerIP, ServerPort, command);
            if (ret)
                return command.afterExecute(ServerIP, ServerPort);
            return ret;
        }
        return true;
    }

    public void abort() {
        if (comm_proto != null)
            comm_proto.abort();
    }
}
