package de.tordelia.wizepanel.upi;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines constants for UPI resource related transfers on WP UPI.
 */
public class UpiTransferNaming {
    /** Transfer headers. Intended as map key. */
    public enum UpiTransferHeaders {
        /**
         * Keys of a transfer message; toString gives the key text.
         */
        ROUTER_HEADER ("RouterHeader"),
        TARGET_HEADER ("TargetHeader"),
        ROUTER_DATA("Router");

        private final String textValue;

        private UpiTransferHeaders(String t){
            this.textValue = t;
        }

        @Override public String toString(){ return this.textValue; }

        // Implementing a fromString method on an enum type
        private static final Map<String, UpiTransferHeaders> stringToEnum = new HashMap<>();
        // static initializer
        static {
            for(UpiTransferHeaders type : UpiTransferHeaders.values()) {
                stringToEnum.put(type.toString(), type);
            }
        }
        /**
         * Returns null for unknown text, which is case-sensitive.
         */
        public static UpiTransferHeaders fromString(String symbol) {
            return stringToEnum.get(symbol);
        }
    }

    /** Router transfer headers. Intended as map key. */
    public enum UpiTransferRouterHeader {
        /**
         * "id" and "target" share text with other enums, but each enum resolves through its own
         * map.
         */
        ID ("id"),
        ROUTER_PARAMS ("router_params"),
        TARGET("target");

        private final String textValue;

        private UpiTransferRouterHeader(String t){
            this.textValue = t;
        }

        @Override public String toString(){ return this.textValue; }

        // Implementing a fromString method on an enum type
        private static final Map<String, UpiTransferRouterHeader> stringToEnum = new HashMap<>();
        // static initializer
        static {
            for(UpiTransferRouterHeader type : UpiTransferRouterHeader.values()) {
                stringToEnum.put(type.toString(), type);
            }
        }
        /**
         * Returns null for unknown text.
         */
        public static UpiTransferRouterHeader fromString(String symbol) {
            return stringToEnum.get(symbol);
        }
    }

    /** Target transfer headers. Intended as map key. */
    public enum UpiTransferTargetHeader {
        /**
         * Keys of a target header. LATENCY and TYPE use the same text as the resource field names
         * "latency" and "type".
         */
        ID ("id"),
        LATENCY ("latency"),
        TYPE ("type"),
        PARAMS ("params");

        private final String textValue;

        private UpiTransferTargetHeader(String t){
            this.textValue = t;
        }

        @Override public String toString(){ return this.textValue; }

        // Implementing a fromString method on an enum type
        private static final Map<String, UpiTransferTargetHeader> stringToEnum = new HashMap<>();
        // static initializer
        static {
            for(UpiTransferTargetHeader type : UpiTransferTargetHeader.values()) {
                stringToEnum.put(type.toString(), type);
            }
        }
        /**
         * Returns null for unknown text.
         */
        public static UpiTransferTargetHeader fromString(String symbol) {
            return stringToEnum.get(symbol);
        }
    }
}
