/*
 * Returns a JSON string whose only field, started_at, comes from Services.app; the constants are
 * status keys for the service states.
 */
package de.tordelia.wizepanel.server;

import org.json.JSONObject;

public class ServiceUtils {
    public static final String STATUS_STOPPED = "status.stopped";
    public static final String STATUS_RUNNING = "status.running";
    public static final String STATUS_FAILED = "status.failed";

    public static String getStatus() throws Exception {
        final JSONObject result = new JSONObject();
        result.put("started_at", Services.app.started_at);
        return result.toString();

    }
}
