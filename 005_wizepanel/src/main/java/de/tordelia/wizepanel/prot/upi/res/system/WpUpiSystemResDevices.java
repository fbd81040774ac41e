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
 * Devices
 * 
 * This class serves the devices resource.
 * 
 */
@Path("system/devices")
public class WpUpiSystemResDevices
{
    /**
     * Returns the list with available devices (dispatchers).
     * 
     * @return PlainText
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getSystemVersion ()
    {
        // A new proxy is built for every request and holds no state between calls. Its dispatcher
        // string is passed through unchanged as plain text.
        WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
        return proxy.getDispatchers();
    }

    /* ----------------------------------------------------------------------------------------- */

    /**
     * Static function to get the information about the resource.
     * 
     * @return Information about the resource to be used in the description resource.
     * 
     *         @throws JSONException
     */
    public static JSONObject getInfoDescription () throws JSONException
    {
        // The description is keyed by the devices resource name. It marks the resource read-only,
        // string-typed and multi-valued, so one response can list several dispatchers.
        return new JSONObject()
                .put(UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_SYSTEM_DEVICES.toString(),
                        new JSONObject()
                                .put(UpiResDescrNaming.UpiResDescrKey.KEY_ACCESS.toString(),
                                        UpiResDescrNaming.UpiResDescrAccess.ACCESS_READ.toString())
                                .put(UpiResDescrNaming.UpiResDescrKey.KEY_TYPE.toString(),
                                        UpiResDescrNaming.UpiResDescrType.TYPE_STRING.toString())
                                .put(UpiResDescrNaming.UpiResDescrKey.KEY_VALUE.toString(),
                                        UpiResDescrNaming.UpiResDescrValue.VALUE_MULTIPLE.toString()));
    }

};
