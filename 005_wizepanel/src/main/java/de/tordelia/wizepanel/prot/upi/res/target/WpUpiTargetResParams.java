package de.tordelia.wizepanel.prot.upi.res.target;

import de.tordelia.wizepanel.prot.upi.engine.proxy.WpUpiServerDataProxy;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;
import de.tordelia.wizepanel.upi.WpUpiNaming;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models the target resource params. This resource is used to access the target parameters.
 * 
 */
@Path("target/{target_id}/params")
public class WpUpiTargetResParams
{
    /**
     * Access all of the specified values.
     * 
     * @param targetId
     *            The id of the target/device to be used.
     * 
     * @return Containing a json representation of all parameters for the specified client.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String get (@PathParam("target_id") int targetId)
    {
        // All parameters of one target come back in a single string. The proxy gives a JSON
        // representation, but it is served as text/plain.
        WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
        return proxy.getWizepanelParams(targetId);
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
        // TYPE INT 32
        JSONObject jsField = new JSONObject()
                .put(WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_FIELD.toString(), new JSONObject()
                        .put(UpiResDescrNaming.UpiResDescrKey.KEY_TYPE.toString(),
                                UpiResDescrNaming.UpiResDescrType.TYPE_INT32.toString()));

        // TYPE INT 32
        JSONObject jsCom = new JSONObject()
                .put(WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_COMPLETED.toString(), new JSONObject()
                        .put(UpiResDescrNaming.UpiResDescrKey.KEY_TYPE.toString(),
                                UpiResDescrNaming.UpiResDescrType.TYPE_INT32.toString()));

        // TYPE INT 32
        JSONObject jsFai = new JSONObject()
                .put(WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_FAILED.toString(), new JSONObject()
                        .put(UpiResDescrNaming.UpiResDescrKey.KEY_TYPE.toString(),
                                UpiResDescrNaming.UpiResDescrType.TYPE_INT32.toString()));

        // TYPE INT 32
        JSONObject jsSee = new JSONObject().put(
                WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_LASTSEEN.toString(),
                new JSONObject().put(UpiResDescrNaming.UpiResDescrKey.KEY_TYPE.toString(),
                        UpiResDescrNaming.UpiResDescrType.TYPE_INT32.toString()));

        // TYPE INT 32
        JSONObject jsLaten = new JSONObject().put(
                WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_LATENCY.toString(),
                new JSONObject().put(UpiResDescrNaming.UpiResDescrKey.KEY_TYPE.toString(),
                        UpiResDescrNaming.UpiResDescrType.TYPE_INT32.toString())
                        .put(UpiResDescrNaming.UpiResDescrKey.KEY_ACCESS.toString(),
                                UpiResDescrNaming.UpiResDescrAccess.ACCESS_READWRITE.toString()));

        // TYPE INT 32
        JSONObject jsBat_p = new JSONObject().put(
                WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_BAT_PASSIVE.toString(),
                new JSONObject().put(UpiResDescrNaming.UpiResDescrKey.KEY_TYPE.toString(),
                        UpiResDescrNaming.UpiResDescrType.TYPE_INT32.toString()));

        // TYPE INT 32
        JSONObject jsBat_a = new JSONObject().put(
                WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_BAT_UPDATE.toString(),
                new JSONObject().put(UpiResDescrNaming.UpiResDescrKey.KEY_TYPE.toString(),
                        UpiResDescrNaming.UpiResDescrType.TYPE_INT32.toString()));

        // Each element is a one-key object naming one parameter. Every parameter is typed as a
        // 32-bit integer. The list follows the order in which the objects are built above.
        JSONArray jsarrParams = new JSONArray();
        jsarrParams.put(jsField);
        jsarrParams.put(jsCom);
        jsarrParams.put(jsFai);
        jsarrParams.put(jsSee);
        // Latency is the only entry that carries an access key, set to read/write. This matches
        // the per-name parameter resource, which accepts PUT only for latency. The other entries
        // give no access entry.
        jsarrParams.put(jsLaten);
        jsarrParams.put(jsBat_p);
        jsarrParams.put(jsBat_a);

        // The top-level value is the parameter array itself, keyed by the params entry name.
        return new JSONObject().put(UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_TARGET_PARAMS.toString(),
                jsarrParams);
    }
};
