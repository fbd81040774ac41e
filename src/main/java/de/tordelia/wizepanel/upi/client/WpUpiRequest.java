/*
 * Holds one UPI request as four mutable fields: the method, the URI, the media type and a params
 * string. Two nested enums give the method and media type names as text. Each enum keeps a static
 * map from that text back to its constant. All three constructors and the fluent setters only fill
 * in fields, and anything left unset stays null.
 */
package de.tordelia.wizepanel.upi.client;

import java.util.HashMap;
import java.util.Map;

public class WpUpiRequest {

    /********************************************************************************/
    /* ENUMERATION                                                                  */
    /********************************************************************************/
    public enum UpiMethod {
        /**
         * Each constant's text equals its own name, so toString and fromString round-trip exactly.
         */
        GET("GET"),
        PUT("PUT"),
        POST("POST"),
        DELETE("DELETE");

        private final String textValue;

        UpiMethod(String textvalue) {
            this.textValue = textvalue;
        }

        @Override
        public String toString() {
            return this.textValue;
        }

        /**
         * This map is declared after the constants, so by the time the static block runs, values()
         * already returns every constant.
         */
        private static final Map<String, UpiMethod> stringToEnum = new HashMap<>();
        static {
            for (UpiMethod entry : values()) {
                stringToEnum.put(entry.toString(), entry);
            }
        }

        /**
         * The lookup is exact and case-sensitive: "PUT" gives PUT, while "put", an unknown string
         * or null gives null from HashMap.get.
         */
        public static UpiMethod fromString(String value) {
            return stringToEnum.get(value);
        }
    }

    public enum UpiMediaType {
        TEXT_PLAIN("TEXT_PLAIN"),
        APPLICATION_JSON("APPLICATION_JSON");

        private final String textValue;

        UpiMediaType(String textvalue) {
            this.textValue = textvalue;
        }

        @Override
        public String toString() {
            return this.textValue;
        }

        /**
         * This works like the method lookup; "APPLICATION_JSON" maps back, any other spelling
         * returns null.
         */
        private static final Map<String, UpiMediaType> stringToEnum = new HashMap<>();
        static {
            for (UpiMediaType entry : values()) {
                stringToEnum.put(entry.toString(), entry);
            }
        }

        public static UpiMediaType fromString(String value) {
            return stringToEnum.get(value);
        }
    }


    /********************************************************************************/
    /* MEMBER DATA                                                                  */
    /********************************************************************************/
    private UpiMethod method;
    private String uri;
    private UpiMediaType mediaType;
    /**
     * This holds params as one opaque string, with no parsing or structure.
     */
    private String params;

    /********************************************************************************/
    /* CONSTRUCTORS                                                                  */
    /********************************************************************************/
    public WpUpiRequest() {
    }

    public WpUpiRequest(UpiMethod method, String uri) {
        this();
        this.method = method;
        this.uri = uri;
    }

    /**
     * Chains through the two-argument constructor, which chains to the empty one, so every field
     * is set in one place.
     */
    public WpUpiRequest(UpiMethod method, String uri, UpiMediaType mediaType, String params) {
        this(method, uri);
        this.mediaType = mediaType;
        this.params = params;
    }

    /********************************************************************************/
    /* PUBLIC METHODS                                                               */
    /********************************************************************************/
    public UpiMethod getMethod() {
        return method;
    }

    /**
     * Setters return this so that values can be set in one chained expression.
     */
    public WpUpiRequest setMethod(UpiMethod method) {
        this.method = method;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public WpUpiRequest setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public UpiMediaType getMediaType() {
        return mediaType;
    }

    public WpUpiRequest setMediaType(UpiMediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public String getParams() {
        return params;
    }

    public WpUpiRequest setParams(String params) {
        this.params = params;
        return this;
    }
}
