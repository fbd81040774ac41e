package de.tordelia.wizepanel.prot.upi.res.system;

import de.tordelia.wizepanel.prot.upi.engine.proxy.WpUpiServerDataProxy;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;
import de.tordelia.wizepanel.upi.WpUpiNaming;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routing Changed
 * 
 * This class is used to get information about changes in routing.
 * 
 */
@Path("system/routing_changed")
public class WpUpiSystemResRoutingChanged
{
    /**
     * This method is used to retrieve a string about routing changes.
     * 
     * @param checksum
     *            Checksum about routing.
     * 
     * @return String about routing changes.
     * @throws UnsupportedEncodingException
     * @throws JSONException
     * @throws NoSuchAlgorithmException
     */
    @GET
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    public String getSystemRoutingChanged (
            @DefaultValue("") @QueryParam("checksum") String checksum)
            throws NoSuchAlgorithmException,
            JSONException,
            UnsupportedEncodingException
    {
        // A request without the checksum query parameter gets the empty string from @DefaultValue,
        // never null. The checksum is passed to the proxy unchanged, and checked exceptions from
        // that call go up to the JAX-RS runtime.
        WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
        return proxy.getSystemRoutingChanged(checksum);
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
        // The checksum is the one parameter of this resource. Its own description is an empty
        // object.
        JSONArray array = new JSONArray().put(new JSONObject().put(
                UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_SYSTEM_CHECKSUM.toString(),
                new JSONObject()));
        // The type entry holds the checksum parameter type name, and the same name is the key of
        // the parameter array. If either is renamed, both must change together, or clients will
        // not find the parameter list.
        return new JSONObject().put(
                UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_SYSTEM_ROUTING_CHANGED.toString(),
                new JSONObject().put(UpiResDescrNaming.UpiResDescrKey.KEY_ACCESS.toString(),
                        UpiResDescrNaming.UpiResDescrAccess.ACCESS_READ.toString())
                        .put(UpiResDescrNaming.UpiResDescrKey.KEY_TYPE.toString(),
                                WpUpiNaming.WpUpiParamsNames.USER_RESOURCE_TYPE_CHECKSUM.toString())
                        .put(WpUpiNaming.WpUpiParamsNames.USER_RESOURCE_TYPE_CHECKSUM.toString(), array));
    }
}
