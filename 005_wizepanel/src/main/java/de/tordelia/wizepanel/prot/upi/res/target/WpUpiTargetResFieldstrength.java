package de.tordelia.wizepanel.prot.upi.res.target;

import de.tordelia.wizepanel.prot.upi.engine.proxy.WpUpiServerDataProxy;
import de.tordelia.wizepanel.prot.upi.res.ResourceConst;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FIELDSTRENGTH
 * 
 * This resource serves the field strength of a target.
 * 
 */
@Path("target/{target_id}/params/fieldstrength")
public class WpUpiTargetResFieldstrength
{
    /**
     * Enables the retrieval of the field strength.
     * 
     * @param targetId
     *            The id of the target/device.
     * 
     * @return String containing the value of the parameter.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String get (@PathParam("target_id") int targetId)
    {
        // The target id is bound from the path as an int. The JAX-RS runtime answers a non-numeric
        // id with 404 before this method runs. The proxy call is the same one the per-name
        // parameter resource uses for the field entry.
        WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
        return proxy.getWizepanelFieldStrength(targetId);
    };

    /**
     * Static function to get the information about the resource.
     * 
     * @return Information about the resource to be used in the description resource.
     * 
     *         @throws JSONException
     */
    public static JSONObject getInfoDescription () throws JSONException
    {
        // The entry is keyed by ResourceConst and not by the standard entry names used elsewhere.
        // It is read-only and typed as a 32-bit integer.
        return new JSONObject()
                .put(ResourceConst.Resources.TARGET_FIELDSTRENGTH.toString(),
                        new JSONObject()
                                .put(UpiResDescrNaming.UpiResDescrKey.KEY_ACCESS.toString(),
                                        UpiResDescrNaming.UpiResDescrAccess.ACCESS_READ.toString())
                                .put(UpiResDescrNaming.UpiResDescrKey.KEY_TYPE.toString(),
                                        UpiResDescrNaming.UpiResDescrType.TYPE_INT32.toString()));
    }
}
