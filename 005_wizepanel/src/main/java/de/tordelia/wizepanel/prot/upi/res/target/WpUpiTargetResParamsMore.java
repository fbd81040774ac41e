package de.tordelia.wizepanel.prot.upi.res.target;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.upi.engine.proxy.WpUpiServerDataProxy;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;
import de.tordelia.wizepanel.upi.WpUpiNaming;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models a single named target parameter. This resource is used to read and write target
 * parameters.
 * 
 */
@Path("target/{target_id}/params/{param_name}")
public class WpUpiTargetResParamsMore
{
    /**
     * All parameter values can be read.
     * 
     * @param targetId
     *            the target id to be used
     * @param paramName
     *            the parameter name.
     * 
     * @return a string containing the json representation of the value.
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String get (@PathParam("target_id") int targetId,
            @PathParam("param_name") String paramName)
    {
        // Call the function for getting the specified params content.
        if (paramName.equals(WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_LATENCY.toString()))
        {
            // Parameter names are matched exactly and case-sensitively, and each match creates its
            // own proxy. Latency is served by the wakeup-time call, so the parameter name and the
            // proxy method name differ.
            WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
            return proxy.getWizepanelWakeuptime(targetId);
        }

        if (paramName.equals(WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_LASTSEEN.toString()))
        {
            WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
            return proxy.getWizepanelLastseen(targetId);
        }

        if (paramName.equals(WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_BAT_UPDATE.toString()))
        {
            WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
            return proxy.getWizepanelBatteryUpdate(targetId);
        }
        if (paramName.equals(WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_BAT_PASSIVE.toString()))
        {
            WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
            return proxy.getWizepanelBatteryPassive(targetId);
        }
        if (paramName.equals(WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_FIELD.toString()))
        {
            WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
            return proxy.getWizepanelFieldStrength(targetId);
        }

        if (paramName.equals(WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_COMPLETED.toString()))
        {
            WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
            return proxy.getWizepanelSuccessfulTransactions(targetId);
        }
        if (paramName.equals(WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_FAILED.toString()))
        {
            WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
            // This is the last known name. Any other name falls through to a 404 carrying the
            // unknown-method code as plain text.
            return proxy.getWizepanelFailedTransaction(targetId);
        }

        // Not found
        throw new WebApplicationException(Response
                .status(Response.Status.NOT_FOUND)
                .entity(WizePanelExceptions.ErrorCodes.WP_SERV_UNKNOWN_METHOD.name())
                .type(MediaType.TEXT_PLAIN).build());
    };

    /**
     * Writing of parameters.
     * 
     * @param targetId
     *            the target id to be used
     * @param paramName
     *            the parameter name.
     * 
     * @return a string containing the json representation of the value.
     */
    @PUT
    @Produces(MediaType.TEXT_PLAIN)
    public String put (@PathParam("target_id") int targetId,
            @PathParam("param_name") String paramName,
            String content)
    {
        // Call the function for putting the specified params content.
        if (paramName.equals(WpUpiNaming.WpUpiParamsNames.RESPAR_TARGET_LATENCY.toString()))
        {
            // Latency is the only writable parameter. The body may be a JSON object with a value
            // entry or a bare integer, and both are forwarded as a JSON object with that entry.
            JSONObject json = null;
            try
            {
                // A body that is not a JSON object, or an object without the value entry, throws
                // and lands in the fallback below.
                json = new JSONObject(content);
                // Fails when the value entry is missing, then the content is taken as plain number.
                json.put(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_VALUE.toString(),
                        json.get(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_VALUE
                        .toString()).toString());
            }
            catch (JSONException ex)
            {
                try
                {
                    // The parsed number is discarded, because this call only checks that the
                    // content is a decimal int in int range. For example, "30" passes, but "30s"
                    // and "3000000000" do not.
                    Integer.parseInt(content);
                }
                catch (NumberFormatException e)
                {
                    // Content that is neither a valid object nor an integer is answered with
                    // status 500 and the invalid-data code as plain text.
                    throw new WebApplicationException(
                            Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                                    .entity(WizePanelExceptions.ErrorCodes.WP_SERV_INVALID_DATA.name())
                                    .type(MediaType.TEXT_PLAIN).build());
                }
                // The object is rebuilt from scratch, and the original text is kept as a string. A
                // body of 30 is therefore forwarded with the string "30" as its value entry.
                json = new JSONObject();
                try
                {
                    json.put(UpiResDescrNaming.UpiResDescrStandardParam.RESPAR_TARGET_VALUE.toString(), content);
                }
                catch (JSONException e2)
                {
                }
            }

            // At this point json is never null: it is either the parsed object or the rebuilt one.
            // The proxy's answer becomes the response body.
            WpUpiServerDataProxy proxy = new WpUpiServerDataProxy();
            return proxy.setWizepanelWakeuptime(targetId, json.toString());

        }
        // Not found
        throw new WebApplicationException(Response
                .status(Response.Status.NOT_FOUND)
                .entity(WizePanelExceptions.ErrorCodes.WP_SERV_UNKNOWN_METHOD.name())
                .type(MediaType.TEXT_PLAIN).build());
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
        return null;
    }
}
