/*
 * Keeps a routing table as one JSON object that maps each router name to an object holding a
 * "targets" map (target id to target parameter JSON) and a "params" map. A router must be added
 * with addRouter before parameters or targets can be stored for it; writes to an unknown router do
 * nothing, because the lookup fails and the JSON error is caught. Readers return empty arrays,
 * default parameter objects or null instead of throwing when a router, target or parameter is
 * absent.
 */
package de.tordelia.wizepanel.upi.routing;

import de.tordelia.wizepanel.upi.types.RouterParameters;
import de.tordelia.wizepanel.upi.types.TargetParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutingTable {
	private static final String ROUTER_TARGETS = "targets";
	private static final String ROUTER_PARAMS = "params";
	
	/**
	 * Shared zero-length result, used whenever getNames yields null for an object without keys.
	 */
	private static final String[] empty_string_list = new String[] {};

	private JSONObject tbl;
	/**
	 * Initialize an empty routing table.
	 */
	public RoutingTable() {
		tbl = new JSONObject();
	}
	/**
	 * Initialize the routing table from a already existing json string.
	 * 
	 * @param json The json formatted string representing the routing table.
	 */
	public RoutingTable(String json) {
		try {
			tbl = new JSONObject(json);
		} catch (JSONException e) {
			// Malformed JSON falls back to an empty table rather than failing construction.
			tbl = new JSONObject();
		}
	}
	
	public void addRouter(String name) {
		// An existing router is left untouched, so its targets and parameters survive a repeated
		// call.
		if (!tbl.has(name))
			try {
				JSONObject router_obj = new JSONObject();
				router_obj.put(ROUTER_TARGETS, new JSONObject());
				router_obj.put(ROUTER_PARAMS, new JSONObject());
				tbl.put(
						name,
						router_obj
				);
			} catch (JSONException ex) {};
	}
	
	public void setRouterParameter(String name, RouterParameters params) {
		if (tbl.has(name))
			try {
				JSONObject params_json = params.toJSON();
				String[] prop_names = JSONObject.getNames(params_json);
				// Copies each property into the router's params one by one, overwriting keys of
				// the same name and keeping all others.
				for (String prop_name : (prop_names == null ? empty_string_list : prop_names))
					tbl.getJSONObject(name).getJSONObject(ROUTER_PARAMS).put(prop_name, params_json.get(prop_name));
			} catch (JSONException ex) {};
	}
	
	public void addRouterTarget(String router, UpiTargetItem t) {
		try {
			// Re-adding a target with the same id replaces its stored parameters.
			tbl.getJSONObject(router)
				.getJSONObject(ROUTER_TARGETS)
					.put(
							t.getId(),
							t.getParams().toJSON()
					);
		} catch (JSONException ex) {};
	}
	
	public TargetParameters getRouterTargetParameters(String router, String target_id) {
		try {
			JSONObject json = tbl.getJSONObject(router)
				.getJSONObject(ROUTER_TARGETS)
					.getJSONObject(target_id);
			return new TargetParameters(json);
		} catch (JSONException ex) {
			// An unknown router or target yields default parameters instead of null.
			return new TargetParameters();
		}
	}
	
	public String[] getRouters() {
		String[] tmp = JSONObject.getNames(tbl);
		
		if (tmp == null)
			return empty_string_list;
		else
			return tmp;
	}
	
	public RouterParameters getRouterParameters(String router) {
		RouterParameters router_params = new RouterParameters();

		if (tbl.has(router))
			try {
				JSONObject params = tbl.getJSONObject(router).getJSONObject(ROUTER_PARAMS);
				router_params.importFrom(params);
			} catch (JSONException ex) {};
			
		return router_params;
	}
	
	public Object getRouterParameter(String router, String parameter_name) {
		if (tbl.has(router))
			try {
				// A missing parameter makes get throw, which ends in the null return below.
				return tbl.getJSONObject(router).getJSONObject(ROUTER_PARAMS).get(parameter_name);
			} catch (JSONException ex) {};
		
		return null;
	}
	
	public String[] getRouterTargets(String router) {
		if (tbl.has(router))
			try {
				String[] result = JSONObject.getNames(tbl.getJSONObject(router).getJSONObject(ROUTER_TARGETS));
				return (result == null ? empty_string_list : result);
			} catch (JSONException ex) {};
			
		return empty_string_list;
	}
	
	public JSONObject toJSON() {
		// Returns the internal object itself, so changes made through it change this table.
		return tbl;
	}
	
	@Override
	public String toString() {
		return tbl.toString();
	}
}
