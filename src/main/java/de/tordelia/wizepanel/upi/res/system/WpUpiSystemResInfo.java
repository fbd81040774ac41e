package de.tordelia.wizepanel.upi.res.system;

import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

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
    public String getSystemInfo ()
    {
        // The proxy string is returned as it is, under a JSON content type. It is not parsed here,
        // so it must already be valid JSON.
        return new WpUpiServerDataProxy().getSystemInfo();
    }

}
