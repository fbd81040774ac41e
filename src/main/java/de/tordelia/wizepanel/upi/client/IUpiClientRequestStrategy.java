/*
 * Pluggable way to send one UPI request and report its status.
 */
package de.tordelia.wizepanel.upi.client;

import java.io.IOException;

public interface IUpiClientRequestStrategy {
    public WpUpiClientRequestStatus processRequest(WpUpiRequest request) throws IOException;
}
