package de.tordelia.wizepanel.prot.upi.res.target;

import de.tordelia.wizepanel.upi.UpiResDescrNaming;
import de.tordelia.wizepanel.upi.WpUpiNaming;

import javax.ws.rs.Path;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models the target resource contents. This resource is used for file transfer using PUT/POST http
 * protocol methods.
 * 
 */
@Path("target/{target_id}/contents")
public class WpUpiTargetResContents
{
    /**
     * Static function to get the information about the resource.
     * 
     * @return Information about the resource to be used in the description resource.
     * 
     *         @throws JSONException
     */
    public static JSONObject getInfoDescription () throws JSONException
    {

        // <Path Param auf Nordian IMage soll in {} stehen und muss vmtl. spater ersetzt werden.
        // Das entspricht der Order, in der die Ressource das REST konform benutzen will
        // /nordic/{cmd}/<Param 1>/<param 2>
        JSONArray arrayImagePaths = new JSONArray().put(new JSONObject()
                .put(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_IMAGE.toString(),
                        new JSONObject()));

        // The image entry is write-only and typed as a path. Its path parameter list is stored
        // under the same key as the type value, so the type name tells clients where to find the
        // parameters.
        JSONObject imageObject = new JSONObject()
                .put(UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_TARGET_CONTENTS_IMAGE.toString(),
                        new JSONObject()
                                .put(UpiResDescrNaming.UpiResDescrKey.KEY_ACCESS.toString(),
                                        UpiResDescrNaming.UpiResDescrAccess.ACCESS_WRITE.toString())
                                .put(UpiResDescrNaming.UpiResDescrKey.KEY_TYPE.toString(),
                                        WpUpiNaming.WpUpiParamsNames.USER_RESOURCE_TYPE_PATH.toString())
                                .put(WpUpiNaming.WpUpiParamsNames.USER_RESOURCE_TYPE_PATH.toString(), arrayImagePaths));

        // The contents entry is a list of sub-entries, and the image is its only element so far.
        JSONArray imageObjectParams = new JSONArray().put(imageObject);

        // Here the top-level value is an array of entries, not a single object as in the system
        // resources.
        return new JSONObject()
                .put(UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_TARGET_CONTENTS.toString(),
                        imageObjectParams);
    }
}
