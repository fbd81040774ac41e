/*
 * Holds the fixed texts used to name UPI resource roots, resource fields, field parameters, value
 * encodings and router address keys, plus the extension of description files. Each nested enum
 * keeps its text in a final field and returns it from toString. When the enum class initializes, a
 * static map from that text back to the constant is filled. fromString is then a plain hash
 * lookup. The enums do not share a map, so the same text, such as "image" or "data", can stand for
 * constants in more than one enum.
 */
package de.tordelia.wizepanel.upi;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines constants for UPI resource description.
 */
public class UpiResDescrNaming {
    /**
     * Base UPI resources root entries.
     */
    public enum UpiResDescrRootEntry {
        /**
         * The text in parentheses is what toString returns and what fromString matches, so
         * fromString("router") yields RESOURCE_ROUTER.
         */
        RESOURCE_SYSTEM ("system"),
        RESOURCE_ROUTER ("router"),
        RESOURCE_TARGET ("target"),
        RESOURCE_TRANSACTION("transaction");

        private final String textValue;

        private UpiResDescrRootEntry(String t){
            this.textValue = t;
        }

        /**
         * toString gives the protocol text, not the constant name; name() still returns the Java
         * name, such as RESOURCE_SYSTEM.
         */
        @Override public String toString(){ return this.textValue; }

        // Implementing a fromString method on an enum type
        private static final Map<String, UpiResDescrRootEntry> stringToEnum = new HashMap<>();
        // static initializer
        static {
            // The map is filled here rather than in the constructor because enum constants are
            // built before this static field is assigned, so the map would still be null inside
            // the constructor.
            for(UpiResDescrRootEntry type : UpiResDescrRootEntry.values()) {
                stringToEnum.put(type.toString(), type);
            }
        }
        /**
         * Matching is exact and case-sensitive; unknown text or null returns null, so callers must
         * check the result before switching on it.
         */
        public static UpiResDescrRootEntry fromString(String symbol) {
            return stringToEnum.get(symbol);
        }

    }

    /**
     * Standard UPI resource field names.
     */
    public enum UpiResDescrStandardEntry {
        /**
         * Texts here are not unique: "version" and "devices" each appear twice, once for the
         * system resource and once for the router resource.
         */
        RESOURCE_SYSTEM_VERSION ("version"),
        RESOURCE_SYSTEM_INFO ("info"),
        RESOURCE_SYSTEM_DEVICES ("devices"),
        RESOURCE_SYSTEM_ROUTING ("routing"),
        RESOURCE_SYSTEM_DYNROUTING ("dynrouting"),
        RESOURCE_SYSTEM_SETTINGS ("settings"),
        RESOURCE_ROUTER_VERSION ("version"),
        RESOURCE_ROUTER_ADDRESS ("address"),
        RESOURCE_ROUTER_DEVICES ("devices"),
        RESOURCE_TARGET_CONTENTS ("contents"),
        RESOURCE_TARGET_CONTENTS_IMAGE ("image"),
        RESOURCE_TARGET_CONTENTS_DATA ("data"),
        RESOURCE_TARGET_PARAMS ("params"),
        RESOURCE_TARGET_PARAMS_LATENCY ("latency"),
        RESOURCE_TARGET_PARAMS_TYPE ("type");

        private final String textValue;

        private UpiResDescrStandardEntry(String t){
            this.textValue = t;
        }

        @Override public String toString(){ return this.textValue; }

        // Implementing a fromString method on an enum type
        private static final Map<String, UpiResDescrStandardEntry> stringToEnum = new HashMap<>();
        // static initializer
        static {
            // On duplicate text a later put overwrites an earlier one, so fromString("version")
            // returns RESOURCE_ROUTER_VERSION and fromString("devices") returns
            // RESOURCE_ROUTER_DEVICES; the system variants are never returned.
            for(UpiResDescrStandardEntry type : UpiResDescrStandardEntry.values()) {
                stringToEnum.put(type.toString(), type);
            }
        }
        public static UpiResDescrStandardEntry fromString(String symbol) {
            return stringToEnum.get(symbol);
        }
    }

    /**
     * Standard UPI field parameter names for each resource field.
     */
    public enum UpiResDescrStandardParam {
        /**
         * These are parameter names used inside a resource field. "image" and "data" reach these
         * constants only through this enum's own fromString, not through the entry enum's lookup.
         */
        RESPAR_TARGET_IMAGE ("image"),
        RESPAR_TARGET_DATA ("data"),
        RESPAR_DATA_TYPE ("type"),
        RESPAR_TARGET_VALUE ("value"),
        RESPAR_TARGET_CONTENTS_DATA_TYPE("param_type"),
        RESPAR_TARGET_CONTENTS_COLOR_DEPTH ("color_depth"),
        RESPAR_TARGET_OVERLAY ("overlay"),
        RESPAR_TARGET_SCALE ("scale");

        private final String textValue;

        private UpiResDescrStandardParam(String t){
            this.textValue = t;
        }

        @Override public String toString(){ return this.textValue; }

        // Implementing a fromString method on an enum type
        private static final Map<String, UpiResDescrStandardParam> stringToEnum = new HashMap<>();
        // static initializer
        static {
            for(UpiResDescrStandardParam type : UpiResDescrStandardParam.values()) {
                stringToEnum.put(type.toString(), type);
            }
        }
        public static UpiResDescrStandardParam fromString(String symbol) {
            return stringToEnum.get(symbol);
        }
    }

    /**
     * UPI resource type.
     */
    public enum UpiResDescrType {
        /**
         * Names of the encodings a resource value may use.
         */
        TYPE_STRING ("string"),
        TYPE_INT32 ("int32"),
        TYPE_BASE64 ("base64");

        private final String textValue;

        private UpiResDescrType(String t){
            this.textValue = t;
        }

        @Override public String toString(){ return this.textValue; }

        // Implementing a fromString method on an enum type
        private static final Map<String, UpiResDescrType> stringToEnum = new HashMap<>();
        // static initializer
        static {
            for(UpiResDescrType type : UpiResDescrType.values()) {
                stringToEnum.put(type.toString(), type);
            }
        }
        public static UpiResDescrType fromString(String symbol) {
            return stringToEnum.get(symbol);
        }

        /**
         * Reads the same map as fromString, so this is true exactly when fromString would return a
         * non-null constant for that text.
         */
        public static boolean containsString(String symbol) {
            return stringToEnum.containsKey(symbol);
        }
    }

    /**
     * UPI ip address related definitions
     */
    public enum UpiResDescrIpAddress {
        /**
         * Keys for a router's network address settings.
         */
        RESPAR_ROUTER_IP ("ip"),
        RESPAR_ROUTER_PORT ("port"),
        RESPAR_ROUTER_SUBNET ("subnet"),
        RESPAR_ROUTER_GATEWAY ("gateway"),
        RESPAR_ROUTER_MAC ("mac");

        private final String textValue;

        private UpiResDescrIpAddress(String t){
            this.textValue = t;
        }

        @Override public String toString(){ return this.textValue; }

        // Implementing a fromString method on an enum type
        private static final Map<String, UpiResDescrIpAddress> stringToEnum = new HashMap<>();
        // static initializer
        static {
            for(UpiResDescrIpAddress type : UpiResDescrIpAddress.values()) {
                stringToEnum.put(type.toString(), type);
            }
        }
        public static UpiResDescrIpAddress fromString(String symbol) {
            return stringToEnum.get(symbol);
        }
    }

    /**
     * Given without a leading dot, so callers must add the separator when building a file name.
     */
    public static final String UPI_DESCR_FILE_EXT = "json";
}
