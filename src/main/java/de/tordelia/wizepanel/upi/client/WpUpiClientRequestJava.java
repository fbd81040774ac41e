package de.tordelia.wizepanel.upi.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Implements a java UPI client request strategy, by using the Java-API of HttpConnection.
 * A typical request:
 * <code>
 *      ...
 *      WpUpiRequest request = new WpUpiRequest(UpiMethod.GET,
 *                                              "http://192.168.1.106:8080/system?devices");
 *      ...
 * </code>
 * which could be processed by the
 * <code>
 *      WpUpiClientRequestJava r2process = new WpUpiClientRequestJava();
 *
 *      r2process.processRequest(request);
 * </code>
 */
class WpUpiClientRequestJava implements IUpiClientRequestStrategy {

    /**
     * Constructor.
     */
    public WpUpiClientRequestJava() {
        super();
    }

    @Override
    public WpUpiClientRequestStatus processRequest(WpUpiRequest request) throws IOException {
        HttpURLConnection connection = null;

        try {
            // Create connection
            URL url = new URL(request.getUri());
            connection = (HttpURLConnection) url.openConnection();
            // The enum constant name is the HTTP verb, so constants must keep names like GET or
            // PUT.
            connection.setRequestMethod(request.getMethod().name());
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");

            connection.setDoInput (true);
            // Only PUT and POST send a body. For those, getParams() must be non-null.
            connection.setDoOutput ((request.getMethod() == WpUpiRequest.UpiMethod.PUT) || (request.getMethod() == WpUpiRequest.UpiMethod.POST));

            // write params if there are sent by PUT or POST
            if(connection.getDoOutput()) {
                // Write data
                try (PrintWriter out = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"), true);) {
                    connection.getOutputStream().write(request.getParams().getBytes("UTF-8"));
                }
            }

            //Get Response
            StringBuilder response = new StringBuilder();

            // Parse response and status code
            InputStream is = null;

            // For error statuses (4xx/5xx) getInputStream throws, so the body is read from the
            // error stream. It then still reaches the returned status.
            try {
                is = connection.getInputStream ();
            } catch (Exception ex) {
                try {
                    is = connection.getErrorStream();
                } catch (Exception ex1) {
                    // is is null
                }
            }

            if (null != is) {
                // read the input
                try (final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                    String line;
                    // readLine drops line breaks, so the returned body is all lines joined without
                    // separators.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }
            }

            // The status code and message are read before disconnect in finally runs.
            return new WpUpiClientRequestStatus(request.getMethod().toString() + " " + request.getUri(), connection.getResponseCode(), connection.getResponseMessage(), response.toString());
        } finally {
            // close connection
            if (null != connection) {
                connection.disconnect();
            }
        }
    }
}
