/*
 * Describes one dispatcher: its id, a RouterParameters object with network and firmware settings,
 * and the time and success of its last update. Items can be copied with or without update state.
 * They serialize to JSON built from params plus the id, and render as a multi-line status text.
 * Ordering uses only the IP string, while equality and hashing use every field.
 */
package de.tordelia.wizepanel.prot.data;

import de.tordelia.wizepanel.upi.routing.UpiRoutingNaming;
import de.tordelia.wizepanel.upi.types.RouterParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class DispatcherItemType implements Comparable<DispatcherItemType> {

	private String id;
	private long last_update;
	private boolean last_update_success;
	private RouterParameters params;
	
	
	public DispatcherItemType(String id) {
		super();
		last_update = 0;
		last_update_success = false;
		params = new RouterParameters();
		
		this.id = id;
	}

	/**
	 * A fresh RouterParameters is created first because copyFrom imports into this.params instead
	 * of replacing it.
	 */
	public DispatcherItemType(DispatcherItemType copyFrom) {
		super();
		last_update = 0;
		last_update_success = false;
		params = new RouterParameters();
		
		copyFrom(copyFrom, true);
	}

	/**
	 * Here last_update and last_update_success keep their field defaults, 0 and false.
	 */
	public DispatcherItemType(String ip,
							  int port,
							  String subnet,
							  String gateway,
							  String mac,
							  String id,
							  String version,
							  int maxwp) {
		super();
		this.id = id;
		
		params = new RouterParameters();
		params.setIp(ip);
		params.setSubnet(subnet);
		params.setPort(port);
		params.setGateway(gateway);
		params.setMac(mac);
		params.setVersion(version);
		params.setMaxWP(maxwp);

	}
	
	/**
	 * @param d the dispatcher to copy from
	 * @param withUpdate also copy the last update time and its success state
	 */
	public void copyFrom(DispatcherItemType d, boolean withUpdate) {
		this.id = d.getId();
		// Imports values into this item's own params object rather than sharing the source's
		// reference.
		this.params.importFrom(d.params);
		if(withUpdate){
			this.last_update = d.getLastUpdate();
			this.last_update_success = d.isLastUpdateSuccessful();
		}
	}
	
	/**
	 * Convert dispatcher item to a JSON string
	 * @return the router parameters as JSON, extended by the dispatcher id
	 */
	public String toJSON() {

		JSONObject jo = params.toJSON();

		try {
			// The id is added to the params JSON. A JSONException is only printed, and the string
			// is then returned without the id.
			jo.put(UpiRoutingNaming.UpiRoutingRouterParams.ID.toString(), id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jo.toString();
	}
	
	@Override
	public String toString() {
		return toJSON();
	}
	
	
	
	/**
	 * @return the dispatcher id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public int compareTo(DispatcherItemType other) {
		
		return this.params.getIp().compareTo(other.params.getIp()) ;
	}
	
	public long getLastUpdate() {
		return last_update;
	}

	public void setLastUpdate(long last_update) {
		this.last_update = last_update;
	}

	public boolean isLastUpdateSuccessful() {
		return last_update_success;
	}

	public void setLastUpdateSuccessful(boolean last_update_success) {
		this.last_update_success = last_update_success;
	}

	public String getPrettyId(){
		return "" + params.getIp() +
			   ":" +
			   params.getPort();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		// Folds the 64-bit timestamp into 32 bits the same way Long.hashCode does.
		result = prime * result
				+ (int) (last_update ^ (last_update >>> 32));
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (last_update_success ? 1231 : 1237);
		result = prime * result + ((params == null) ? 0 : params.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DispatcherItemType other = (DispatcherItemType) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (last_update != other.last_update)
			return false;
		if (last_update_success != other.last_update_success)
			return false;
		if (params == null) {
			if (other.params != null)
				return false;
		} else if (!params.equals(other.params))
			return false;
		return true;
	}

	public RouterParameters params() {
		return params;
	}

	/**
	 * Replaces the reference, so copyFrom, toJSON and the status texts then read the new object.
	 */
	public void setParams(RouterParameters params) {
		this.params = params;
	}
	
	public String toStringCR(){
		 
		// The online status line is fixed text and does not depend on last_update_success.
		return "Status: dispatcher is online" +
					"\n" +
				"Address: " + params.getIp() +
					"\n" +
				"Port: " + params.getPort() +
					"\n" +
				"Subnetmask: " + params.getSubnet() +
					"\n" +
				"Gateway: " + params.getGateway() +
					"\n" +
				"MacAddress: " + params.getMac() +
					"\n" +
					"DispatcherID: " + id +
					"\n" +
					"FirmwareVersion: " + params.getVersion() + ", " + "MaxWP: " + params.getMaxWP() + "\n";
	}
 

}
