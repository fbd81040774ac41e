package de.tordelia.wizepanel.prot.upi.res.router;

import de.tordelia.wizepanel.prot.upi.engine.proxy.WpUpiServerDataProxy;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrAccess;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrIpAddress;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrKey;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardEntry;
import de.tordelia.wizepanel.upi.WpUpiNaming.WpUpiParamsNames;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Router IP address resource.
 */
@Path("router/{router_id}/address")
public class WpUpiRouterResAddress {

	/**
	 * Resource information.
	 * 
	 * @return Resource info
	 * @throws JSONException - Data could not have been build correctly
	 */
	public static JSONObject getInfoDescription() throws JSONException {
		
		// Address parameters: IP, port, subnet, gateway
		JSONArray jarray = new JSONArray().put(new JSONObject().put(UpiResDescrNaming.UpiResDescrIpAddress.RESPAR_ROUTER_IP.toString(), new JSONObject())).put(new JSONObject().put(UpiResDescrIpAddress.RESPAR_ROUTER_PORT.toString(), new JSONObject())).put(new JSONObject().put(UpiResDescrIpAddress.RESPAR_ROUTER_SUBNET.toString(), new JSONObject())).put(new JSONObject().put(UpiResDescrIpAddress.RESPAR_ROUTER_GATEWAY.toString(), new JSONObject()));
		// Declares a read-write resource of type ipaddress. Its parameter list names IP, port,
		// subnet and gateway, each with an empty object. The MAC is not part of it.
		return new JSONObject().put(UpiResDescrStandardEntry.RESOURCE_ROUTER_ADDRESS.toString(),
				new JSONObject()
				.put(UpiResDescrKey.KEY_ACCESS.toString(), UpiResDescrAccess.ACCESS_READWRITE.toString())
				.put(UpiResDescrKey.KEY_TYPE.toString(), WpUpiParamsNames.USER_RESOURCE_TYPE_IPADDRESS.toString())
				.put(WpUpiParamsNames.USER_RESOURCE_TYPE_IPADDRESS.toString(), jarray));
	}
	
	/**
	 * Change dispatcher address data.
	 * 
	 * @param dispatcherId - Dispatcher id
 	 * @param params JSON list of parameters
	 * @return Empty string
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public String setRouterAddress(@PathParam("router_id") String dispatcherId, String params) {
		// All four values are mandatory, and the port must convert to an int. Any missing or
		// mistyped value ends in HTTP 500 carrying the parser message.
		String ip;
		int port;
		String subnet;
		String gateway;
		try {
			// Parse the address parameters
			JSONObject jparams = new JSONObject(params);
			ip = jparams.getString(UpiResDescrIpAddress.RESPAR_ROUTER_IP.toString());
			port = jparams.getInt(UpiResDescrIpAddress.RESPAR_ROUTER_PORT.toString());
			subnet = jparams.getString(UpiResDescrIpAddress.RESPAR_ROUTER_SUBNET.toString());
			gateway = jparams.getString(UpiResDescrIpAddress.RESPAR_ROUTER_GATEWAY.toString());
		} catch (JSONException e) {
			throw new javax.ws.rs.WebApplicationException(javax.ws.rs.core.Response
			        .status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
		}
		
		// This is reached only when all four values parsed, so the proxy never sees a partial
		// address.
		WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
		proxy.setDispatcherAddress(dispatcherId, ip, port, subnet, gateway);
		
		// An empty plain-text body signals success.
		return "";
	}
	
	/**
	 * Get dispatcher address data.
	 * 
	 * @param dispatcherId - Dispatcher id
	 * @return JSON formatted router address information
	 * @throws JSONException - Data could not have been build correctly
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String get(@PathParam("router_id") String dispatcherId) throws JSONException {
		// The proxy's text is passed through unchanged as the JSON response.
		WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
		return proxy.getDispatcherAddress(dispatcherId);
	}
}
