/*
 * Handles a PUT that selects a firmware upload type from the firmware path segment and passes the
 * request body to the server data proxy for the given target. The proxy's text result is returned
 * as plain text, and any failure becomes a 500 response whose body is the exception message.
 */
package de.tordelia.wizepanel.upi.res.target;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.core.WizePanelExceptions.ErrorCodes;
import de.tordelia.wizepanel.prot.comm.types.SendDataHeader.Type;
import de.tordelia.wizepanel.upi.engine.proxy.WpUpiServerDataProxy;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Provides the REST interface for:
 * /target/{target_id}/contents/firmware/{firmware_id}
 * PUT     update firmware version
 * {firmware_id} is one of {msp, cortex}
 */

@Path ( "target/{target_id}/contents/firmware/{firmware_id}" )
public class WpUpiTargetResFirmwareUpdate
		{
		@PUT
		@Produces ( MediaType.TEXT_PLAIN )
		public String put ( @PathParam ( "target_id")int targetId, @PathParam ( "firmware_id") String subResource, String firmware )
			{
			try {
				Type type;
				// The match is case-sensitive, so a segment such as "MSP" falls through to the
				// exception branch.
				if ( subResource.equals ( "msp" ))
					type = Type.FIRMWARE_MSP;
				else if ( subResource.equals ( "cortex" ))
					type = Type.FIRMWARE_CORTEX;
				else
					throw new WizePanelExceptions ( ErrorCodes.WP_SERV_INVALID_DATA, subResource );
				// The raw request body is forwarded unchanged as the firmware data.
				return new WpUpiServerDataProxy ().setWizepanelData ( targetId, firmware, type );
			}
			catch ( Exception e )
				{
				// This also catches the exception thrown for an unknown firmware segment, so an
				// invalid segment yields 500, not 404.
				Response r = Response.status ( Status.INTERNAL_SERVER_ERROR ).entity ( e.getMessage ()).type ( MediaType.TEXT_PLAIN ).build ();
				throw new WebApplicationException ( r );
				}
			}
		}
