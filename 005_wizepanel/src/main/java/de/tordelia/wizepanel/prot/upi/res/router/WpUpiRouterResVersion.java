package de.tordelia.wizepanel.prot.upi.res.router;

import de.tordelia.wizepanel.prot.upi.engine.proxy.WpUpiServerDataProxy;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrAccess;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrKey;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardEntry;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Router version resource.
 */
@Path("router/{router_id}/version")
public class WpUpiRouterResVersion {
	
	/**
	 * Get resource info.
	 * 
	 * @return Resource info
	 * @throws JSONException - Data could not have been build correctly
	 */
	public static JSONObject getInfoDescription() throws JSONException {

		// Read-only resource
		JSONObject resTypeVal = new JSONObject().put(UpiResDescrKey.KEY_ACCESS.toString(), UpiResDescrAccess.ACCESS_READ.toString());
		// Only the access key is described, with no type or value, unlike the devices resource.
		return new JSONObject().put(UpiResDescrStandardEntry.RESOURCE_ROUTER_VERSION.toString(), resTypeVal);
	}
	
	/**
	 * Get dispatcher version data.
	 * 
	 * @param dispatcherId - Dispatcher id
	 * @return Router version
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String getRouterVersion(@PathParam("router_id") String dispatcherId) {
		WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
		// Returned as plain text, exactly as the proxy reports it for this dispatcher id.
		return proxy.getDispatcherVersion(dispatcherId);
	}
}
