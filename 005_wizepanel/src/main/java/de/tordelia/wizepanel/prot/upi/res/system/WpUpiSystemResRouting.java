package de.tordelia.wizepanel.prot.upi.res.system;

import de.tordelia.wizepanel.prot.upi.engine.proxy.WpUpiServerDataProxy;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routing
 * 
 * This class serves the info resource regarding routing information.
 * 
 */
@Path("system/routing")
public class WpUpiSystemResRouting
{
    /**
     * Returns json formated information about the current routing.
     * 
     * @return JSON Object
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getSystemRouting ()
    {
        // A fresh proxy is used for each request. Its routing string is served as JSON without
        // being parsed or checked here.
        WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
        return proxy.getSystemRouting();
    }

    /**
     * Static function to get the information about the resource.
     * 
     * @return Information about the resource to be used in the description resource.
     * 
     *         @throws JSONException
     */
    public static JSONObject getInfoDescription () throws JSONException
    {
        // The resource is described by its access entry alone, as read-only. No type or parameter
        // list is given.
        return new JSONObject().put(UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_SYSTEM_ROUTING.toString(),
                new JSONObject().put(UpiResDescrNaming.UpiResDescrKey.KEY_ACCESS.toString(),
                        UpiResDescrNaming.UpiResDescrAccess.ACCESS_READ.toString()));
    }
}
