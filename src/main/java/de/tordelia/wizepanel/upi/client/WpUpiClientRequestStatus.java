package de.tordelia.wizepanel.upi.client;

import javax.ws.rs.core.Response;

/**
 * This class is a container for the status of an request, issued from an UPI client to an UPI service.
 * Status consist of a status-value and an additional data/error message.
 */
public class WpUpiClientRequestStatus {

    /** UPI request status */
    private int status;

    /** name of request resource/ issued by request processing */
    private final String resource;

    /** potential error message */
    private String error;

    /** result data */
    private String data;

    /** enumerates UPI request status */
    public enum UpiRequestStatus {
        /**
         * Codes come from JAX-RS: 200, 500 and 304.
         */
        OK (Response.Status.OK.getStatusCode()),
        INTERNAL_SERVER_ERROR (Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()),
        NOT_MODIFIED (Response.Status.NOT_MODIFIED.getStatusCode());

        private final int statusCode;

        private UpiRequestStatus(int st) {
            this.statusCode = st;
        }

        public int toInt() {
            return this.statusCode;
        }
    }

    /**
     * status stays 0, so isOk() is false until setStatus is called. error and data start as "".
     */
    public WpUpiClientRequestStatus(String resource) {
        this.resource = resource;
        this.error = "";
        this.data = "";
    }

    /**
     * Construct a UPI request status object
     * @param resource resource address
     * @param status request status value
     * @param error optional error message
     * @param data request result data
     */
    public WpUpiClientRequestStatus(String resource, int status, String error, String data) {
        // Only a 500 status keeps the given error text. For example, a 404 with message "Not
        // Found" leaves error as "", so callers must check getStatus().
        this(resource);
        this.status = status;
        this.data = data;

        // add error message if the status is an internal server error
        if (!this.isOk() && this.isProtocolImplError()) {
            this.error = error;
        }
    }

    /** requests status from the underlying implementation */
    public boolean isOk() {
        // Only exactly 200 counts as OK. Any other 2xx is false.
        return (UpiRequestStatus.OK.toInt() == this.status);
    }

    private boolean isProtocolImplError() {
        return (UpiRequestStatus.INTERNAL_SERVER_ERROR.toInt() == this.status);
    }

    public int getStatus() {
        return this.status;
    }

    public WpUpiClientRequestStatus setStatus(int status) {
        this.status = status;

        return this;
    }

    public String getError() {
        return this.error;
    }

    public WpUpiClientRequestStatus setError(String error) {
        this.error = error;

        return this;
    }

    public String getData() {
        return this.data;
    }

    public WpUpiClientRequestStatus setData(String data) {
        this.data = data;

        return this;
    }

    public String getResource() {
        return this.resource;
    }
}
