package de.tordelia.wizepanel.upi.client;

import java.io.IOException;
import java.io.StringWriter;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/**
 * Implements a Restlet UPI client request strategy, by using the Restlets library.
 * A typical request:
 * <code>
 *      WpUpiRequest request = new WpUpiRequest(UpiMethod.GET,
 *                                              "http://192.168.1.106:8080/system?devices");
 * </code>
 * which could be processed by the
 * <code>
 *      WpUpiClientRequestRestlet r2process = new WpUpiClientRequestRestlet();
 *
 *      r2process.processRequest(request);
 * </code>
 */
class WpUpiClientRequestRestlet implements IUpiClientRequestStrategy {

    /**
     * Constructor.
     */
    public WpUpiClientRequestRestlet() {
        super();
    }

    @Override
    public WpUpiClientRequestStatus processRequest(WpUpiRequest request) {
        // Create a new Restlet Component with this part
        Client client = new Client(Protocol.HTTP);

        // build the request transmit
        Request restelRequest = this.buildRestletRequest(request);

        // init params and result
        Status status = null;
        Representation response = null;
        String responseData = null;

        // handle request
        try {
        Response restResp = client.handle (restelRequest);

        status = restResp.getStatus();

        response = restResp.getEntity();

        // A response without an entity leaves data null. The same happens when writing the entity
        // throws IOException.
        if (null != response) {
            StringWriter stringWriter = new StringWriter();

            try {
                // write the data
                response.write(stringWriter);

                responseData = stringWriter.toString();
            } catch (IOException e) {
                // do nothing
            }
        }
        } finally {
            if (null != response) {
                response.release();
            }
            try {
                client.stop();
            } catch (Exception e) {
                // ignore
            }
        }

        // The Restlet status code and description become the status and the error text. The error
        // is kept only for 500.
        return new WpUpiClientRequestStatus(request.getMethod().toString() + " " + request.getUri(), status.getCode(),  status.getDescription(), responseData);
    }

    /**
     * A null request gives null.
     */
    private Request buildRestletRequest(WpUpiRequest request) {
        if (null == request) {
            return null;
        }

        // create request and set uri
        Request restelRequest = new Request(this.getRequestMethod(request.getMethod()), request.getUri());

        // write params if there are sent
        if  ( (null != request.getParams()) && (!request.getParams().isEmpty()) ) {
            restelRequest.setEntity (request.getParams(), this.getRequestMediaType(request.getMediaType()));
        }

        return restelRequest;
    }

    /** returns Method from UPI request-type */
    private Method getRequestMethod(WpUpiRequest.UpiMethod type) {
        // Any method not listed falls back to GET.
        switch (type) {
            case GET:
                return Method.GET;
            case PUT:
                return Method.PUT;
            case POST:
                return Method.POST;
            case DELETE:
                return Method.DELETE;
            default:
                return Method.GET;
        }
    }

    /** returns MediaType from UPI request-type */
    private MediaType getRequestMediaType(WpUpiRequest.UpiMediaType type) {
        // Any media type not listed falls back to TEXT_PLAIN.
        switch (type) {
            case TEXT_PLAIN:
                return MediaType.TEXT_PLAIN;
            case APPLICATION_JSON:
                return MediaType.APPLICATION_JSON;
            default:
                return MediaType.TEXT_PLAIN;
        }
    }
}
