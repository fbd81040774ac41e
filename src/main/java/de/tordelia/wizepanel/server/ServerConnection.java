package de.tordelia.wizepanel.server;

import de.tordelia.wizepanel.core.WpUtils;
import de.tordelia.wizepanel.core.server.ServerReply;
import de.tordelia.wizepanel.core.server.WPServerConstants;
import de.tordelia.wizepanel.core.warnings.WarningList;
import de.tordelia.wizepanel.server.http.WpUpiServerLocator;
import de.tordelia.wizepanel.server.http.WpUpiServerStaticFactory;
import de.tordelia.wizepanel.upi.client.WpUpiClient;
import de.tordelia.wizepanel.upi.client.WpUpiClientRequestStatus;

import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;

public class ServerConnection {
    private final Logger logger;
    private static final String ip = "127.0.0.1";
    public static final String user = "MONITOR_USER_PLACEHOLDER";
    public static final String password = "MONITOR_PASSWORD_PLACEHOLDER";

    public ServerConnection(Logger logger) {
        this.logger = logger;
    }

    /**
     * A reply that is not OK becomes an Exception carrying the reply data; an OK reply's data is
     * wrapped in a ServerReply.
     */
    private ServerReply exec(String command, String body) throws Exception {
        final WpUpiClientRequestStatus rc = new WpUpiClient(ip, WpUpiServerStaticFactory.getServerLocator().getInt(WpUpiServerLocator.WpUpiServerLocatorPropType.WP_SERVER_PORT)).requestPut(command, body);
        final String msg = rc.getData();
        if (!rc.isOk()) {
            throw new Exception(msg);
        }
        return new ServerReply(msg);
    }

    private void login(String session) throws Exception {
        exec("login/" + session + "/" + WpUtils.sha1(user)
                + "/" + WpUtils.sha1(password) + "/" + WPServerConstants.VERSION, "");
    }

    private void logout(String session) throws Exception {
        exec("logout/" + session, "");
    }

    /**
     * True only when both login and logout succeed; any exception, including a refused connection,
     * yields false.
     */
    public boolean isRunning() {
        try {
            final String session = UUID.randomUUID().toString();
            login(session);
            logout(session);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null when the reply is unchanged, the content is empty, or any step throws (logged);
     * the inner finally logs out even on those early returns.
     */
    public WarningList getWarnings() {
        try {
            final String session = UUID.randomUUID().toString();
            login(session);
            try {
            // The body is the WARNINGS code followed by " 0 -1".
            final ServerReply rc = exec("action/" + session, String.valueOf(WPServerConstants.WARNINGS) + " 0 -1");
            if (rc.notChanged()) {
                return null;
            }
            System.err.println(rc.getMessage() + "|");
            final String warnings = rc.getContent();
            if (warnings.isEmpty()) {
                return null;
            }
            final WarningList wl = new WarningList();
            // A JSON parse error is swallowed, so the list is returned in whatever state fromJSON
            // left it.
            try {
                wl.fromJSON(warnings);
            } catch (JSONException ignored) {
            }
            return wl;
            } finally {
                logout(session);
            }
        } catch (Exception ex) {
            logger.error("Bad", ex);
            return null;
        }
    }
}
