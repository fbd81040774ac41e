package de.tordelia.wizepanel.upi.client;

import de.tordelia.wizepanel.core.WizePanelExceptions;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default UPI test client. Is able to process UPI GET and PUT requests.
 */
public class WpUpiClient {
    // Contains the UPI service address.
    private String serverAddr = "";

    // Request processing strategy.
    private IUpiClientRequestStrategy requestStrategy;

    /**
     * Constructor.
     */
    public WpUpiClient(){
        super();

        // register the default request stategy
        this.requestStrategy = new WpUpiClientRequestJava();

        // The builder fields start unset. exec() needs method set before it is called.
        this.method = null;
        this.path = null;
        this.params_string = null;
        this.params_map = null;
    }

    /**
     * Constructor.
     *
     * @param host Remote UPI service host address.
     * @param port Service port.
     */
    public WpUpiClient(String host, int port){
        this("http://" + host + ":" + port);
    }

    /**
     * Constructor.
     *
     * @param serverAddr Remote UPI service address.
     */
    public WpUpiClient(String serverAddr){
        this();
        this.serverAddr = serverAddr;
    }

    /**
     * Executes an UPI request with the given method name and parameters by the help of the
     * configured request strategy.
     *
     * @param resource   UPI resource.
     * @param methodName method name (encoded in a string).
     * @param params     List of parameters.
     * @return The status of the request. For an unsupported method an internal server error status is returned.
     */
    public WpUpiClientRequestStatus request(String resource, String methodName, Map<String, String> params) throws IOException {

        // switch the type of request here
        switch (WpUpiRequest.UpiMethod.fromString(methodName)) {
            case GET:
                return requestGet(resource, params);
            case PUT:
                return requestPut(resource, params);
            default:
                // no valid type
                return new WpUpiClientRequestStatus(methodName + " " + resource, WpUpiClientRequestStatus.UpiRequestStatus.INTERNAL_SERVER_ERROR.toInt(),
                        WizePanelExceptions.ErrorCodes.WP_SERV_UNKNOWN_METHOD.name(), "");
        }
    }

    /**
     * Builds serverAddr/resource?k1=v1&k2=v2. For example, {a=1, b=2} gives "…/system?a=1&b=2".
     * Keys and values are appended as given, in the map's iteration order.
     */
    public WpUpiClientRequestStatus requestGet(String resource,
                                               Map<String, String> params) throws IOException {
        // process params if there are some
        String requestStr2send = this.serverAddr + "/" + resource;

        // A null or empty map gives no "?" at all.
        if ( (null != params) && (!params.isEmpty()) ) {
            int i = 0;
            requestStr2send = requestStr2send + "?";

            // loop through params map
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestStr2send = requestStr2send + (i > 0 ? "&" : "") + entry.getKey() + "=" + entry.getValue();
                i++;
            }
        }

        // do the request
        return processRequest(new WpUpiRequest(WpUpiRequest.UpiMethod.GET, requestStr2send));
    }

    /**
     * Sends params as the body unchanged, with the text/plain media type.
     */
    public WpUpiClientRequestStatus requestPut(String resource, String params) throws IOException {
        return processRequest(new WpUpiRequest(WpUpiRequest.UpiMethod.PUT, this.serverAddr + "/" + resource).setParams(params).setMediaType(WpUpiRequest.UpiMediaType.TEXT_PLAIN));
    }

    public WpUpiClientRequestStatus requestPut(String resource, JSONObject params) throws IOException {
        return processRequest(new WpUpiRequest(WpUpiRequest.UpiMethod.PUT, this.serverAddr + "/" + resource).setParams(params.toString()).setMediaType(WpUpiRequest.UpiMediaType.APPLICATION_JSON));
    }

    /**
     * Packs the map into one JSON object body. An entry that JSONObject.put rejects is left out,
     * and the rest are still sent.
     */
    public WpUpiClientRequestStatus requestPut(String resource,
                                               Map<String, String> params) throws IOException {
        // map the params
        JSONObject paramsObj = new JSONObject();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                paramsObj.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                // do nothing in exception case
            }
        }

        // create a request and set JSON as the mode
        return this.requestPut(resource, paramsObj);
    }

    private WpUpiClientRequestStatus processRequest(WpUpiRequest request) throws IOException {
        // When no strategy is set, a 500 status is returned instead of calling the transport.
        if ( (null == this.requestStrategy) || (null == request) ) {
            return new WpUpiClientRequestStatus(request.getMethod().toString() + " " + request.getUri(), WpUpiClientRequestStatus.UpiRequestStatus.INTERNAL_SERVER_ERROR.toInt(),
                    WizePanelExceptions.ErrorCodes.WP_SERV_UNKNOWN_METHOD.name(), "");
        }

        return this.requestStrategy.processRequest(request);
    }

    public String getServerAddr() {
        return this.serverAddr;
    }

    public WpUpiClient setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;

        return this;
    }

    public IUpiClientRequestStrategy getRequestStrategy() {
        return this.requestStrategy;
    }

    /**
     * WpUpiClientRequestRestlet is package-private, so only code in this package can construct it
     * as a replacement.
     */
    public WpUpiClient setRequestStrategy(IUpiClientRequestStrategy requestStrategy) {
        this.requestStrategy = requestStrategy;

        return this;
    }

    // Fluent interface and client as a request builder

    // the UPI request (method)
    private WpUpiRequest.UpiMethod method;
    protected void setMethod(WpUpiRequest.UpiMethod meth) {
        this.method = meth;
    }
    public WpUpiRequest.UpiMethod method ()
    {
        return method;
    }

    // the UPI request (path)
    private String path;
    protected void setPath(String pth) {
        this.path = pth;
    }
    public String path()
    {
        return path;
    }

    // the UPI request (params)
    private String params_string;
    private Map<String, String> params_map;
    /**
     * The string and the map are kept separately; params() and exec() give the string priority
     * when both are set.
     */
    protected void setParams(Map<String, String> pr) {
        this.params_map = pr;
    }
    protected void setParams(String pr)
    {
        this.params_string = pr;
    }
    /**
     * Returns the string params if set, otherwise the map as JSON text, or null when neither is
     * set.
     */
    public String params() {
        // generate string info, if map is set
        if (null != this.params_string) {
            return this.params_string;
        } else if (null != this.params_map) {
            // map the params
            JSONObject paramsObj = new JSONObject();

            for (Map.Entry<String, String> entry : this.params_map.entrySet()) {
                try {
                    paramsObj.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    // do nothing in exception case
                }
            }

            return paramsObj.toString();
        }

        // neither map nor string data == error
        return null;
    }

    /**
     * method must be set first, because a switch on null throws NullPointerException. GET uses
     * only params_map; for PUT, params_string wins over the map. Other methods return null.
     */
    public WpUpiClientRequestStatus exec() throws IOException {
        switch (this.method) {
            case GET:
                return this.requestGet(this.path, this.params_map);
            case PUT:
                if (null != this.params_string) {
                    return this.requestPut(this.path, this.params_string);
                } else if (null != this.params_map) {
                    // using map
                    return this.requestPut(this.path, this.params_map);
                } else {
                    return this.requestPut(this.path, new JSONObject());
                }
            default:
                return null;
        }
    }
}
