/*
 * Maps the key strings used for target and router fields to enum constants in both directions.
 * toString gives each constant's key. fromString looks a key up in a map that is filled once when
 * each enum class initializes.
 */
package de.tordelia.wizepanel.upi.routing;

import java.util.HashMap;
import java.util.Map;

public class UpiRoutingNaming {
	
	public enum UpiRoutingTargetParams {
		NAME("name"),
		ID("id"),
		ROUTER_REF ("router_id"),
		LATENCY("latency"),
		TYPE("type"),
		PARAMS("params"),
		SCREEN_UPDATE_METHOD("screen_update_method");
		
		private final String textValue;
		
	    private UpiRoutingTargetParams(final String v) {
	        textValue = v;
	    }

	    @Override
	    public String toString() {
	        return textValue;
	    }
	    
	    /**
	     * Filled in the static block once all constants exist. Lookup is exact and case-sensitive,
	     * so fromString("name") gives NAME, while fromString("NAME") or any unknown key gives
	     * null.
	     */
	    private final static Map<String, UpiRoutingTargetParams> stringToEnum = new HashMap<>();
	    static {
	        for (final UpiRoutingTargetParams en : values()) {
	            stringToEnum.put(en.toString(), en);
	        }
	    }
	    public static UpiRoutingTargetParams fromString(final String _v) {
	        return stringToEnum.get(_v);
	    }
	    
	}
	
	public enum UpiRoutingRouterParams {
		NAME("name"),
		ID("id"),
		SERVER_REF ("server_id"),
		SERVER_PARAMS ("router_params");

		private final String textValue;
		
		private UpiRoutingRouterParams(final String _v) {
	        textValue = _v;
	    }

	    @Override
	    public String toString() {
	        return textValue;
	    }
	    
	    private final static Map<String, UpiRoutingRouterParams> stringToEnum = new HashMap<>();
	    static {
	        for (final UpiRoutingRouterParams en : values()) {
	            stringToEnum.put(en.toString(), en);
	        }
	    }
	    public static UpiRoutingRouterParams fromString(final String _v) {
	        return stringToEnum.get(_v);
	    }
	    
	}
	
	
}
