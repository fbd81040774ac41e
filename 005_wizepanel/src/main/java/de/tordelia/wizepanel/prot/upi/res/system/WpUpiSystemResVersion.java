package de.tordelia.wizepanel.prot.upi.res.system;

import de.tordelia.wizepanel.prot.comm.CommCmSysGetVersion;
import de.tordelia.wizepanel.upi.UpiResDescrNaming;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version - Firmwares
 * 
 * This class generates the resource that prints the versions of all firmwares.
 * 
 */
@Path("system/version")
public class WpUpiSystemResVersion
{
    /**
     * Returns the string with all firmware versions.
     * 
     * @return PlainText
     */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String getSystemVersion ()
    {
        // This resource asks a command object for its result, not the server data proxy used by
        // the other system resources. The result string is returned as plain text.
        CommCmSysGetVersion comm = new CommCmSysGetVersion();
        return comm.getCommandResultAsString();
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
        // Only the access entry, as read-only, is described. No type is given for the version
        // string.
        return new JSONObject()
                .put(UpiResDescrNaming.UpiResDescrStandardEntry.RESOURCE_SYSTEM_VERSION.toString(),
                        new JSONObject()
                                .put(UpiResDescrNaming.UpiResDescrKey.KEY_ACCESS.toString(),
                                        UpiResDescrNaming.UpiResDescrAccess.ACCESS_READ.toString()));
    }
};
