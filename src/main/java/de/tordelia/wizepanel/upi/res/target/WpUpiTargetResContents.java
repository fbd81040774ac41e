package de.tordelia.wizepanel.upi.res.target;

import javax.ws.rs.Path;

/**
 * Base path of the REST interface for:
 * /target/{target_id}/contents
 */

@Path ( "target/{target_id}/contents" )
public class WpUpiTargetResContents
	{
	}
