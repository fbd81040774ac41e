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
 * Info
 * 
 * This class serves the info resource.
 * 
 */
@Path("system/info")
public class WpUpiSystemResInfo
{
    /**
     * Returns json formated system information.
     * 
     * @return JSON Object
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getSystemVersion ()
    {
        // The proxy string is returned as it is, under a JSON content type. It is not parsed here,
        // so it must already be valid JSON.
        WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
        return proxy.getSystemInfo();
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
        // Only the access entry is described, as read-only. This resource has no type or value
        // entry.
        return new JSONObject().put(
                UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_SYSTEM_INFO.toString(),
                new JSONObject().put(
                        UpiResDescrNaming.UpiResDescrKey.KEY_ACCESS.toString(),
                        UpiResDescrNaming.UpiResDescrAccess.ACCESS_READ.toString()));
    }
}
