/*
 * Fetches the display firmware version by sending a firmware-version command through CommProtocol,
 * either over existing socket operations or by server address and port, and caches the result. The
 * version starts as the default given to the constructor and is replaced only when a send returns
 * true, so getVersion after a failed or false attempt still returns the previous value.
 */
package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;

public class CommBaseDispVerRetriever implements ICommDispVerRetriever {

    private String version;
    /**
     * Kept apart from version so the fallback stays readable after a successful retrieve
     * overwrites version.
     */
    private String defaultVersion;

    public CommBaseDispVerRetriever(String defaultVersion) {
        this.defaultVersion = defaultVersion;
        this.version = defaultVersion;
    }

    @Override
    public boolean retrieve(CommSocketsOperations commSocketsOperations) throws WizePanelExceptions {
        boolean ret = false;
        CommCmDispGetFirmwareVer verCmd = new CommCmDispGetFirmwareVer();
        CommProtocol protocol = new CommProtocol(false);
        // Exceptions from the send reach the caller unchanged, and version is left as it was.
        try {
            if (protocol.sendCommand(commSocketsOperations, verCmd)) {
                version = verCmd.getDispFirmwareVer();
                ret = true;
            }
        } catch (WizePanelExceptions e) {
            throw e;
        }
        return ret;
    }

    @Override
    public boolean retrieve(String server_ip, int server_port) throws WizePanelExceptions {
        boolean ret = false;
        CommCmDispGetFirmwareVer verCmd = new CommCmDispGetFirmwareVer();
        CommProtocol protocol = new CommProtocol(false);
        if (protocol.sendCommand(server_ip, server_port, verCmd)) {
            version = verCmd.getDispFirmwareVer();
            ret = true;
        }
        return ret;
    }


    @Override
    public String getVersion() {
        return version;
    }

    public String getDefaultVersion() {
        return defaultVersion;
    }
}
