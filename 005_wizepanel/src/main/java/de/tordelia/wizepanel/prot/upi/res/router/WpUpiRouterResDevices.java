package de.tordelia.wizepanel.prot.upi.res.router;

import de.tordelia.wizepanel.prot.upi.engine.proxy.WpUpiServerDataProxy;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrAccess;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrKey;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrStandardEntry;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrType;
import de.tordelia.wizepanel.upi.UpiResDescrNaming.UpiResDescrValue;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Router devices resource.
 */
@Path("router/{router_id}/devices")
public class WpUpiRouterResDevices {

	/**
	 * Get resource info.
	 * 
	 * @return Info about resource
	 * @throws JSONException - Data could not have been build correctly
	 */
	public static JSONObject getInfoDescription() throws JSONException {
		
		// Read-only, multiple string values
		JSONObject resTypeVal = new JSONObject().put(UpiResDescrKey.KEY_ACCESS.toString(), UpiResDescrAccess.ACCESS_READ.toString()).put(UpiResDescrKey.KEY_TYPE.toString(), UpiResDescrType.TYPE_STRING.toString()).put(UpiResDescrKey.KEY_VALUE.toString(), UpiResDescrValue.VALUE_MULTIPLE.toString());
		// Read-only, string typed, multiple values. Keyed by the router devices entry, so clients
		// can learn that the GET returns a list.
		return new JSONObject().put(UpiResDescrStandardEntry.RESOURCE_ROUTER_DEVICES.toString(), resTypeVal);
	}
	
	/**
	 * Get devices of a router.
	 * 
	 * @param dispatcherId - Dispatcher id
	 * @return JSON string of WizePanels belonging to the dispatcher
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String getRouterDevices(@PathParam("router_id") String dispatcherId) {
		// The path id is passed unchanged. The proxy supplies the JSON text of the dispatcher's
		// WizePanels.
		WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
		return proxy.getWizepanels(dispatcherId);
	}
}
